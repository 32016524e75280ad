/*
 * Calls updateFormatLine after every key release and mouse press, so a subclass can refresh the
 * format line to follow the caret.
 */
package synetia.ui.editor;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

public abstract class FormatLineListener implements MouseListener, KeyListener {

	public abstract void updateFormatLine();

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		updateFormatLine();
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}

	@Override
	public void mouseDown(MouseEvent e) {
		updateFormatLine();
	}

	@Override
	public void mouseUp(MouseEvent e) {
	}

}
