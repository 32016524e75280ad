package synetia.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import synetia.common.ApplicationUser;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.link.LinkedModeModel;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Surround with: the selected lines in full become ${line_selection}, known variables are resolved,
 * and while the unknown ones are linked the document carries the template category that keeps
 * Tab/Shift+Tab from shifting lines. Needs a display.
 */
class SurroundWithTemplateTest {

	/**
	 * Only the lines touched by the selection are wrapped, even though the selection starts inside
	 * the second line.
	 */
	@Test
	void selectedLinesAreWrappedAndVariablesLinked() {
		Shell shell = new Shell(Display.getDefault());
		try {
			TextViewer viewer = new TextViewer(shell, SWT.MULTI);
			IDocument document = new Document("a = 1;\n  x = 2;\n  y = 3;\nreturn;");
			viewer.setDocument(document);
			// a selection from inside the second line into the third
			viewer.setSelectedRange(document.get().indexOf("= 2"), 8);

			Template t = new Template();
			t.setName("monwrap");
			t.setCode("monitor; // ${user}\n${line_selection}\non-error ${code};");
			TemplateContext context = new TemplateContext();
			context.addResolver(new UserVariableResolver(new ApplicationUser("QPGMR")));
			TemplateCompletionProposal proposal = new TemplateCompletionProposal(t, null, null, null, context);
			proposal.setExecutedFromSurroundWithMenu(true);
			// The offset passed is the selection start; with the surround flag set, the template
			// takes the whole selected lines instead of inserting at that offset.
			proposal.apply(viewer, ' ', 0, viewer.getSelectedRange().x);

			// Each template line gets the two-blank indent of the first selected line, ${user}
			// resolves to QPGMR, and the unresolved ${code} is left as its name.
			assertEquals("a = 1;\n  monitor; // QPGMR\n  x = 2;\n  y = 3;\n  on-error code;\nreturn;", document.get());
			assertTrue(Arrays.asList(document.getPositionCategories()).contains(Constants.LINKEDMODE_CATEGORY_TEMPLATE));
			// Closing the linked mode must remove the category again, or Tab and Shift+Tab would
			// stay kept from shifting lines.
			LinkedModeModel.closeAllModels(document);
			assertFalse(Arrays.asList(document.getPositionCategories()).contains(Constants.LINKEDMODE_CATEGORY_TEMPLATE));
		} finally {
			shell.dispose();
		}
	}
}
