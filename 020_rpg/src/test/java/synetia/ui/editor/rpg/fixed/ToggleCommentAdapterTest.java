package synetia.ui.editor.rpg.fixed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import synetia.ui.editor.IToggleCommentAdapter;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Toggles comments of the fixed-form and the free-form adapter in a text viewer (needs a display).
 */
class ToggleCommentAdapterTest {

	/**
	 * One shell for all tests, made before the first and disposed after the last.
	 */
	private static Shell shell;

	@BeforeAll
	static void createShell() {
		shell = new Shell(Display.getDefault());
	}

	@AfterAll
	static void disposeShell() {
		shell.dispose();
	}

	/** toggles the lines from the first to the last given line (0-based) and returns the text */
	private static String toggle(IToggleCommentAdapter adapter, String text, int firstLine, int lastLine) throws Exception {
		TextViewer viewer = new TextViewer(shell, SWT.NONE);
		Document document = new Document(text);
		viewer.setDocument(document);
		int start = document.getLineOffset(firstLine);
		IRegion last = document.getLineInformation(lastLine);
		viewer.setSelectedRange(start, last.getOffset() + last.getLength() - start);
		adapter.toggleComment(viewer);
		// Only the control is disposed; the document stays readable.
		viewer.getControl().dispose();
		return document.get();
	}

	@Test
	void fixedFormAsteriskInColumn7() throws Exception {
		String source = "     C                   EVAL      X = 1\n      /COPY QRPGLESRC,P\n     D\n";
		String commented = toggle(new ToggleCommentAdapter(), source, 0, 2);
		// a blank column 7 takes the asterisk, a directive moves right, a short line is padded
		assertEquals("     C*                  EVAL      X = 1\n      */COPY QRPGLESRC,P\n     D*\n", commented);
		// all lines are comments now, so the toggle removes the asterisks
		assertEquals("     C                   EVAL      X = 1\n       /COPY QRPGLESRC,P\n     D \n",
				toggle(new ToggleCommentAdapter(), commented, 0, 2));
		// a mixed selection is commented
		assertEquals("      * note\n     C*  X\n", toggle(new ToggleCommentAdapter(), "      * note\n     C   X\n", 0, 1));
		// a selection of whole lines ends at the start of the next line, which stays as it is
		TextViewer viewer = new TextViewer(shell, SWT.NONE);
		Document document = new Document("      * a\n     C   X\n");
		viewer.setDocument(document);
		viewer.setSelectedRange(0, document.getLineOffset(1));
		new ToggleCommentAdapter().toggleComment(viewer);
		viewer.getControl().dispose();
		assertEquals("        a\n     C   X\n", document.get());
	}

	@Test
	void freeFormSlashes() throws Exception {
		IToggleCommentAdapter adapter = new synetia.ui.editor.rpg.free.ToggleCommentAdapter();
		assertEquals("// x = 1;\n// dsply x;\n", toggle(adapter, "x = 1;\ndsply x;\n", 0, 1));
		// Removing takes "//" and one following blank, and keeps the indentation before "//".
		assertEquals("x = 1;\n  dsply x;\n", toggle(adapter, "// x = 1;\n  //dsply x;\n", 0, 1));
		// code before a comment counts as code
		assertEquals("// x = 1; // one\n// // y\n", toggle(adapter, "x = 1; // one\n// y\n", 0, 1));
	}
}
