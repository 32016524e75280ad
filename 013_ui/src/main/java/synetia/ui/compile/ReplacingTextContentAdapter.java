package synetia.ui.compile;

import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Text content adapter whose inserted proposal replaces the text typed so far instead of being
 * added after it: the proposal provider tells it, through setReplaceableContents, which text in
 * front of the cursor the proposals were chosen for (e.g. "SRCF" for the proposal "SRCFILE").
 */
public class ReplacingTextContentAdapter extends TextContentAdapter {

	private String replaceableContents = "";

	public void setReplaceableContents(String replaceableContents) {
		// null is kept as empty, which replaces nothing.
		this.replaceableContents = replaceableContents == null ? "" : replaceableContents;
	}

	/**
	 * The typed text is removed only when it still stands right before the cursor (ignoring
	 * case); otherwise the proposal is inserted at the cursor as usual.
	 */
	@Override
	public void insertControlContents(Control control, String text, int cursorPosition) {
		Text textControl = (Text) control;
		Point selection = textControl.getSelection();
		// selection.x is the caret or the selection start, where the typed text ends; e.g. caret 8
		// and "SRCF" give start 4.
		int start = selection.x - replaceableContents.length();
		if (!replaceableContents.isEmpty() && start >= 0
				&& textControl.getText().substring(start, selection.x).equalsIgnoreCase(replaceableContents)) {
			// Widens the selection back over the typed text, so super replaces it together with
			// anything selected.
			textControl.setSelection(start, selection.y);
		}
		super.insertControlContents(control, text, cursorPosition);
		// Reset so the next insertion replaces nothing unless it is set again.
		replaceableContents = "";
	}
}
