package synetia.common.clips;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * The clip's page fills the viewer window, not the browser's 64x64 preferred size (needs a display
 * and WebKitGTK).
 */
class ClipViewerTest {

	@Test
	void browserFillsTheWindow() {
		// The display is created before the window, which needs one for its shell.
		Display.getDefault();
		ClipViewer viewer = new ClipViewer(null);
		// Without this, open would block until the window is closed.
		viewer.setBlockOnOpen(false);
		viewer.open();
		try {
			Rectangle area = viewer.getShell().getClientArea();
			// The first child of the shell is the container from createContents.
			assertEquals(new Point(area.width, area.height), viewer.getShell().getChildren()[0].getSize());
		} finally {
			viewer.close();
		}
	}
}
