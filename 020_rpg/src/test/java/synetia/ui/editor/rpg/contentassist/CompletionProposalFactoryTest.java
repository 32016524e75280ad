/*
 * Loads the factory's completion proposals for a content-assist case and checks sample display
 * strings for built-in functions, an opcode and a keyword. The test fails if the factory logs
 * anything while loading.
 */
package synetia.ui.editor.rpg.contentassist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import synetia.common.Constants;

import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.osgi.service.log.LogService;

/**
 * Proposals read from opcodes.xml, bifs.xml and keywords.properties (needs a display for the
 * proposal colours).
 */
class CompletionProposalFactoryTest {

	private static List<String> displayStrings(Constants.ContentAssistCase caCase) {
		Display.getDefault();
		List<String> errors = new ArrayList<>();
		// loading errors are only logged, so they are collected here
		LogService logger = (LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(), new Class<?>[] { LogService.class },
				(proxy, method, args) -> {
					// Every call on the logger is recorded whatever its level, with its method
					// name and last argument; args is null for a method without parameters.
					errors.add(method.getName() + " " + (args == null ? "" : args[args.length - 1]));
					return null;
				});
		List<String> strings = new ArrayList<>();
		for (ICompletionProposal proposal : new CompletionProposalFactory(logger, caCase).getCompletionProposals(null)) {
			strings.add(proposal.getDisplayString());
		}
		assertTrue(errors.isEmpty(), errors.toString());
		return strings;
	}

	@Test
	void opcodesBifsAndKeywords() {
		List<String> strings = displayStrings(null);
		assertTrue(strings.contains("%SUBST(string : start : length) : character"), strings.toString());
		assertTrue(strings.contains("%PARMS() : integer"), strings.toString());
		assertTrue(strings.contains("CHAIN search-arg name data-structure;"), strings.toString());
		assertTrue(strings.contains("DCL-S"), strings.toString());
		// With a null case the names are in capitals; the lowercase case gives lowercase names, as
		// in %trim.
		assertTrue(displayStrings(Constants.ContentAssistCase.lowercase).contains("%trim(string : characters) : character"));
	}
}
