/*
 * Reports the caret position after each mouse-down and each key press. The start offset of the
 * viewer's selection is converted to a 1-based line and column and posted asynchronously through
 * the event broker on the position-changed topic. The other mouse and key callbacks do nothing,
 * and no event is sent when the position cannot be computed.
 */
package synetia.ui.editor;

import synetia.common.debug.Debug;
import synetia.ui.api.Position;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Point;

/**
 * This listener informs other components about the current cursor position.
 *
 */
public class CursorPositionChangedListener implements KeyListener, MouseListener {

	protected IEventBroker eventBroker;
	protected ITextViewer viewer;

	protected Debug logger;

	public CursorPositionChangedListener(IEventBroker eventBroker, ITextViewer viewer) {
		logger = Debug.getInstance();

		this.eventBroker = eventBroker;
		this.viewer = viewer;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}

	@Override
	public void mouseDown(MouseEvent e) {
		sendPositionUpdate();
	}

	@Override
	public void mouseUp(MouseEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		sendPositionUpdate();
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Compute the current cursor position.
	 */
	protected Position getCurrentPosition() {
		Point selection = viewer.getSelectedRange();
		if(selection != null) {
			int x = selection.x;

			try {
				// Line indexes are zero-based; e.g. offset 25 on line index 2, which starts at
				// offset 20, gives Position(3, 6).
				int line = viewer.getDocument().getLineOfOffset(x);
				IRegion lineInformation = viewer.getDocument().getLineInformation(line);
				int column = x - lineInformation.getOffset();

				return new Position(line + 1, column + 1);
			} catch (Exception e) {
				logger.error("Could not determine current cursor position.", e);
			}
		}

		return null;
	}

	/**
	 * Updates the state when the position of the cursor has changed.
	 */
	public void sendPositionUpdate() {
		Position position = getCurrentPosition();

		if(position != null) {
		    eventBroker.post("synetia/ui/editor/position/changed", position);
		}
	}

}
