/*
 * Checks how a template completion proposal inserts its code. The prefix typed before the offset
 * is replaced by the expanded template, and resolved variables such as ${user} take their value.
 * Unresolved variables are written as their bare names, and each later line takes the indentation
 * of the line the template lands on. Afterwards the proposal's selection points at the first
 * unresolved variable, or at ${cursor} when none is left.
 */
package synetia.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import synetia.common.ApplicationUser;

import org.eclipse.jface.text.Document;
import org.eclipse.swt.graphics.Point;
import org.junit.jupiter.api.Test;

class TemplateCompletionProposalTest {

	/**
	 * Builds a proposal for an RPG-context template whose only resolver answers ${user} with
	 * QPGMR.
	 */
	private static TemplateCompletionProposal proposal(String name, String code) {
		Template t = new Template();
		t.setName(name);
		t.setContext("RPG");
		t.setCode(code);
		TemplateContext context = new TemplateContext();
		context.addResolver(new UserVariableResolver(new ApplicationUser("QPGMR")));
		return new TemplateCompletionProposal(t, null, null, null, context);
	}

	@Test
	void typedPrefixIsReplacedAndLinesIndented() {
		Document document = new Document("  x = fo");
		TemplateCompletionProposal p = proposal("for", "for i = ${start} TO ${end};\n${cursor}// ${user}\nendfor;");

		// Applied at the document's end, so the "fo" already typed is replaced by the template
		// text.
		p.apply(document, ' ', document.getLength());

		// ${cursor} leaves no text of its own, and both following lines get the two blanks that
		// start the first line.
		assertEquals("  x = for i = start TO end;\n  // QPGMR\n  endfor;", document.get());
		// the first unknown variable is selected for typing over
		assertEquals(new Point(document.get().indexOf("start"), 5), p.getSelection(document));
	}

	@Test
	void cursorMarksCaretWhenAllVariablesResolve() {
		Document document = new Document("mon");
		TemplateCompletionProposal p = proposal("monitor", "monitor;\n${cursor}\nendmon;");

		p.apply(document, ' ', 3);

		assertEquals("monitor;\n\nendmon;", document.get());
		// Offset 9 is the start of the empty second line, because "monitor;" is 8 characters plus
		// its line break; a length of 0 makes it a caret, not a selection.
		assertEquals(new Point(9, 0), p.getSelection(document));
		// "if" does not lead to "monitor", so the proposal is not valid there.
		assertFalse(p.isValidFor(new Document("if"), 2));
	}
}
