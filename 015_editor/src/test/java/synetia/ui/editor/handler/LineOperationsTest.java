package synetia.ui.editor.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import synetia.ui.api.IEditor;

import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The line commands of the editors on a real text viewer: duplicate, move down/up, join and delete
 * (the last line too, which must not leave an empty line behind), and a comment continued on the
 * next line. Needs a display.
 */
class LineOperationsTest {

	@Test
	void lineCommandsRewriteTheDocument() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			TextViewer viewer = new TextViewer(shell, SWT.MULTI);
			Document document = new Document("a\nb  \n   c");
			viewer.setDocument(document);
			MPart part = MBasicFactory.INSTANCE.createPart();
			// The editor fake returns the real viewer for getViewer and false from every other
			// method.
			part.setObject(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditor.class },
					(p, m, a) -> "getViewer".equals(m.getName()) ? viewer : false));

			viewer.setSelectedRange(0, 0);
			new DuplicateLineHandler().execute(part);
			assertEquals("a\na\nb  \n   c", document.get());

			// Moving down and then up restores the text, which only works if the moved line stays
			// selected.
			new MoveLineDownHandler().execute(part);
			assertEquals("a\nb  \na\n   c", document.get());
			new MoveLineUpHandler().execute(part);
			assertEquals("a\na\nb  \n   c", document.get());

			viewer.setSelectedRange(document.getLineOffset(2), 0);
			// The trailing blanks of "b  " and the leading ones of "   c" are dropped, and one
			// blank goes between them.
			new JoinLinesHandler().execute(part);
			assertEquals("a\na\nb c", document.get());

			// The caret is on the joined last line, so its preceding break goes with it and no
			// empty line is left.
			new DeleteLineHandler().execute(part);
			assertEquals("a\na", document.get());
			new DeleteLineHandler().execute(part);
			// Two more deletes empty the document.
			new DeleteLineHandler().execute(part);
			assertEquals("", document.get());

			// a moved line stays selected with its line break; Delete Line removes it, not the next
			document.set("x\ny\nz");
			viewer.setSelectedRange(0, 0);
			new MoveLineDownHandler().execute(part);
			new DeleteLineHandler().execute(part);
			assertEquals("y\nz", document.get());

			// the last line without a line break is duplicated below itself
			document.set("a\nb");
			viewer.setSelectedRange(2, 0);
			new DuplicateLineHandler().execute(part);
			assertEquals("a\nb\nb", document.get());

			// a comment goes on with its mark on the next line; code with an operator does not
			document.set("     C* note");
			viewer.setSelectedRange(document.getLength(), 0);
			new ContinueComment().execute(part);
			// The comment mark and the five blanks before it are repeated on the new line.
			assertEquals("     C* note\n     C* ", document.get());
			document.set("x = a * b");
			viewer.setSelectedRange(document.getLength(), 0);
			// A "*" after code does not count as a comment mark, so nothing is added.
			new ContinueComment().execute(part);
			assertEquals("x = a * b", document.get());
		} finally {
			shell.dispose();
		}
	}
}
