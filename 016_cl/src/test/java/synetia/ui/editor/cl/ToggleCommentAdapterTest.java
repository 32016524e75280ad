package synetia.ui.editor.cl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Toggles CL comments in a text viewer (needs a display): per line, a comment is unwrapped and any
 * other line is wrapped, so a second toggle gives the source back.
 */
class ToggleCommentAdapterTest {

	@Test
	void wrapsCodeAndUnwrapsComments() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			TextViewer viewer = new TextViewer(shell, SWT.NONE);
			Document document = new Document("  PGM\n/* note */\nENDPGM");
			viewer.setDocument(document);
			viewer.setSelectedRange(0, document.getLength());
			new ToggleCommentAdapter().toggleComment(viewer);
			// Code lines keep their own blanks inside the wrapper; the comment line loses exactly
			// the two blanks wrapping would add.
			assertEquals("/*   PGM */\nnote\n/* ENDPGM */", document.get());
			viewer.setSelectedRange(0, document.getLength());
			// The selection is set again over the changed document before the second toggle.
			new ToggleCommentAdapter().toggleComment(viewer);
			assertEquals("  PGM\n/* note */\nENDPGM", document.get());
		} finally {
			shell.dispose();
		}
	}
}
