package synetia.ui.widgets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The library list of the connection wizard, the connection dialog and the job's library list
 * dialog: the new-entry row stays first, blank and too long names are dropped, and the elements
 * handed back keep their order without the new-entry row and without duplicates. Needs a display.
 */
class LibraryListTest {

	@Test
	void keepsValidLibrariesInOrder() {
		Shell shell = new Shell(Display.getDefault());
		try {
			LibraryList list = new LibraryList(shell, SWT.NONE);
			// " " is blank and "TOOLONGLIBNAME" is 14 characters, over the limit. The second
			// "QGPL" is a duplicate, so only QGPL and DEMOLIB remain, in input order.
			list.setInput(new String[] { "QGPL", " ", "TOOLONGLIBNAME", "DEMOLIB", "QGPL" });
			// Row 0 is the blank new-entry row, which getElements leaves out.
			assertEquals("", list.getViewer().getElementAt(0));
			assertArrayEquals(new String[] { "QGPL", "DEMOLIB" }, list.getElements());
		} finally {
			shell.dispose();
		}
	}
}
