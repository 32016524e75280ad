package synetia.ui.editor.cl;

import synetia.ui.editor.IToggleCommentAdapter;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextViewer;

/**
 * Toggles CL comments on every line of the selection, as one undoable change: a line that is one
 * comment, from "/*" to the line's only comment end, is uncommented, any other line is wrapped in one.
 */
public class ToggleCommentAdapter implements IToggleCommentAdapter {

	@Override
	public void toggleComment(TextViewer viewer) throws Exception {
		IRewriteTarget rewriteTarget = viewer.getRewriteTarget();
		IDocument document = viewer.getDocument();
		ITextSelection selection = (ITextSelection) viewer.getSelection();
		// the lines are taken before the document changes under the selection's offsets
		int startLine = selection.getStartLine();
		int endLine = selection.getEndLine();
		// One compound change, so a single undo reverses every line.
		rewriteTarget.beginCompoundChange();
		try {
			for (int line = startLine; line <= endLine; line++) {
				// Each line's offset is read again after the earlier replacements, since those
				// change the lengths of the lines before it.
				IRegion info = document.getLineInformation(line);
				String text = document.get(info.getOffset(), info.getLength());
				document.replace(info.getOffset(), info.getLength(), toggle(text));
			}
		} finally {
			rewriteTarget.endCompoundChange();
		}
	}

	/** Unwraps a one-comment line (with the blanks the wrapping added); wraps any other line. */
	private String toggle(String line) {
		String trimmed = line.trim();
		if (!trimmed.startsWith("/*") || trimmed.indexOf("*/", 2) != trimmed.length() - 2) {
			return "/* " + line + " */";
		}
		int start = line.indexOf("/*");
		String inner = line.substring(start + 2, line.lastIndexOf("*/"));
		if (inner.startsWith(" ")) {
			inner = inner.substring(1);
		}
		if (inner.endsWith(" ")) {
			inner = inner.substring(0, inner.length() - 1);
		}
		return line.substring(0, start) + inner;
	}
}
