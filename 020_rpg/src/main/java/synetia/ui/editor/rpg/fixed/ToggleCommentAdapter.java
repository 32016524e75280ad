package synetia.ui.editor.rpg.fixed;

import synetia.ui.editor.IToggleCommentAdapter;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.graphics.Point;

/**
 * Toggles fixed-form comments, an asterisk in column 7, on every line touched by the selection,
 * as one undoable change.
 */
public class ToggleCommentAdapter implements IToggleCommentAdapter {

	/** column 7 */
	private static final int COMMENT_COLUMN = 6;

	@Override
	public void toggleComment(TextViewer viewer) throws Exception {
		IRewriteTarget rewriteTarget = viewer.getRewriteTarget();
		IDocument document = viewer.getDocument();
		Point selectedRange = viewer.getSelectedRange();
		int startLine = document.getLineOfOffset(selectedRange.x);
		// A selection ending at the very start of a line does not touch that line, as when whole
		// lines are selected by dragging down.
		int endLine = document.getLineOfOffset(selectedRange.x + selectedRange.y);
		if (selectedRange.y > 0 && document.getLineOffset(endLine) == selectedRange.x + selectedRange.y) {
			endLine--;
		}

		// One compound change, so a single undo restores every line.
		rewriteTarget.beginCompoundChange();
		try {
			// Uncomment only when every line is a comment; otherwise all lines become comments.
			boolean uncomment = true;
			for (int line = startLine; line <= endLine; line++) {
				uncomment &= isComment(getLine(document, line));
			}
			for (int line = startLine; line <= endLine; line++) {
				// Each line is looked up again after the previous replacement. Commenting can
				// lengthen a line, but it adds no line break, so line numbers stay valid.
				IRegion info = document.getLineInformation(line);
				String text = document.get(info.getOffset(), info.getLength());
				String newText = uncomment ? uncomment(text) : comment(text);
				document.replace(info.getOffset(), info.getLength(), newText);
			}
		} finally {
			rewriteTarget.endCompoundChange();
		}
	}

	private String getLine(IDocument document, int line) throws Exception {
		IRegion info = document.getLineInformation(line);
		return document.get(info.getOffset(), info.getLength());
	}

	private boolean isComment(String line) {
		// A line of 6 characters or fewer has no column 7 and is never a comment.
		return line.length() > COMMENT_COLUMN && line.charAt(COMMENT_COLUMN) == '*';
	}

	/**
	 * Puts the asterisk into column 7: a blank there is replaced (a short line is padded), any
	 * other character, e.g. the "/" of a directive, is moved one column to the right.
	 */
	private String comment(String line) {
		if (isComment(line)) {
			return line;
		}
		// E.g. "     C" (6 characters) is padded to "     C " and becomes "     C*".
		String padded = StringUtils.rightPad(line, COMMENT_COLUMN + 1);
		int rest = padded.charAt(COMMENT_COLUMN) == ' ' ? COMMENT_COLUMN + 1 : COMMENT_COLUMN;
		return padded.substring(0, COMMENT_COLUMN) + "*" + padded.substring(rest);
	}

	private String uncomment(String line) {
		// Only reached when every line is a comment, so column 7 exists. The asterisk becomes a
		// blank, which keeps the later columns in place.
		return line.substring(0, COMMENT_COLUMN) + " " + line.substring(COMMENT_COLUMN + 1);
	}
}
