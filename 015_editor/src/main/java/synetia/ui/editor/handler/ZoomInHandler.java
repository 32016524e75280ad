package synetia.ui.editor.handler;

/**
 * Increases the font size in the editor when pressed.
 */
public class ZoomInHandler extends ZoomOutHandler {

	@Override
	protected int newHeight(int pHeight) {
		// Grows the font by one point per call, with no upper limit.
		pHeight = pHeight + 1;
		return pHeight;
	}

}
