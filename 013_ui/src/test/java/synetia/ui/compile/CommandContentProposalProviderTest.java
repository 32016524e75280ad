/*
 * Tests the proposals of the compile command field using a provider with two parameters: OPTION,
 * with three placeholder options, and SRCFILE, with no option list. The cases cover keywords
 * matched by prefix, options inside a keyword's parentheses, no proposal after a finished value or
 * inside open quoted text, and variables after a dollar sign.
 */
package synetia.ui.compile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.junit.jupiter.api.Test;

class CommandContentProposalProviderTest {

	/**
	 * Each call builds a fresh provider, so no test sees state left by another.
	 */
	private CommandContentProposalProvider provider() {
		CommandParameter option = new CommandParameter();
		option.keyword = "OPTION";
		option.name = "Compiler options";
		for (String value : new String[] { "*EVENTF", "*NOEVENTF", "*SRCSTMT" }) {
			CommandParameterOption o = new CommandParameterOption();
			o.option = value;
			o.placeholder = true;
			option.options.add(o);
		}
		CommandParameter srcFile = new CommandParameter();
		srcFile.keyword = "SRCFILE";
		srcFile.name = "Source file";
		srcFile.options = null;
		CommandContentProposalProvider provider = new CommandContentProposalProvider(new ReplacingTextContentAdapter());
		provider.setCommandParameters(List.of(option, srcFile));
		return provider;
	}

	private static String[] contents(IContentProposal[] proposals) {
		return Arrays.stream(proposals).map(IContentProposal::getContent).toArray(String[]::new);
	}

	@Test
	void keywordIsProposedByCaseInsensitivePrefix() {
		// The lower-case srcf after the finished PGM(X) matches SRCFILE only, since OPTION does
		// not start with it.
		String text = "PGM(X) srcf";
		assertArrayEquals(new String[] { "SRCFILE" }, contents(provider().getProposals(text, text.length())));
	}

	@Test
	void optionsOfTheKeywordInFrontOfTheParenthesisAreProposed() {
		// *SRCSTMT is already given and the cursor is after *ev, so only *EVENTF matches;
		// *NOEVENTF does not start with the typed text.
		String text = "OPTION(*SRCSTMT *ev";
		IContentProposal[] proposals = provider().getProposals(text, text.length());
		assertArrayEquals(new String[] { "*EVENTF" }, contents(proposals));
		assertEquals(true, ((CommandOptionContentProposal) proposals[0]).isPlaceholder());
	}

	@Test
	void finishedValueAndOpenTextGetNoProposals() {
		CommandContentProposalProvider provider = provider();
		// Position 15 is after the closing parenthesis, and position 12 is inside an unclosed
		// quote, so both give an empty beginning. After MYLIB/ only QR counts.
		assertEquals("", provider.getInputBeginning("OPTION(*EVENTF)", 15));
		assertEquals("", provider.getInputBeginning("TEXT('my opt", 12));
		assertEquals("QR", provider.getOptionBeginning("SRCFILE(MYLIB/QR"));
	}

	@Test
	void variablesAreProposedAfterDollar() {
		// No parameter set up in provider() holds ${library}, so variable proposals do not come
		// from the command parameters.
		String text = "PGM(${lib";
		assertArrayEquals(new String[] { "${library}" }, contents(provider().getProposals(text, text.length())));
	}

	@Test
	void lowercaseVariableIsProposedInKeywordPosition() {
		// A ${ in keyword position, after a finished parameter, still gives the variable and not a
		// keyword.
		String text = "PGM(X) ${lib";
		assertArrayEquals(new String[] { "${library}" }, contents(provider().getProposals(text, text.length())));
	}
}
