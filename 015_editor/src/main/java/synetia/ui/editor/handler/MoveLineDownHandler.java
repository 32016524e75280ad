/*
 * Moves the lines covered by the selection one line down by swapping them with the line below.
 * execute reads the selected lines plus that next line as one string, reorders it in switchLines,
 * replaces the range through the text widget and reselects the moved block. canExecute disables
 * the command in read-only editors and when the selection already ends on the document's last
 * line. Lines are split on "\n".
 */
package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.ui.api.IEditor;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextSelection;
import org.osgi.service.log.LogService;

public class MoveLineDownHandler {
	@Inject
	private LogService logger;
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextViewer viewer = ((IEditor) part.getObject()).getViewer();
		TextSelection selection = (TextSelection) viewer.getSelectionProvider().getSelection();

		// This repeats the canExecute guard: with no line below there is nothing to swap with.
		if (selection.getEndLine() == viewer.getDocument().getNumberOfLines() - 1)
			return;

		try {
			int startLine = selection.getStartLine();
			int endLine = selection.getEndLine();

			int startOffset = viewer.getDocument().getLineOffset(startLine);
			int nextLineLength = viewer.getDocument().getLineLength(endLine + 1);
			// Line lengths include delimiters, so the range runs from the first selected line
			// through the next line's delimiter, if it has one.
			int targetEndOffset = viewer.getDocument().getLineOffset(endLine + 1) + nextLineLength;
			int totalLength = targetEndOffset - startOffset;
			String text = viewer.getDocument().get(startOffset, totalLength);

			// True when the line below is the empty last line of a document ending in a delimiter;
			// swapping with it needs the special case in switchLines.
			boolean lastAndEmpty = selection.getEndLine() + 2 == viewer.getDocument().getNumberOfLines()
					&& viewer.getDocument().getLineLength(viewer.getDocument().getNumberOfLines() - 1) == 0;

			text = switchLines(text, lastAndEmpty);

			viewer.getTextWidget().replaceTextRange(startOffset, totalLength, text);
			// After the swap the block starts one line further down; the new selection covers it,
			// final delimiter included.
			int newStartOffset = viewer.getDocument().getLineOffset(startLine + 1);
			int newEndOffset = viewer.getDocument().getLineOffset(endLine + 1) + viewer.getDocument().getLineLength(endLine + 1);
			viewer.revealRange(newStartOffset, 1);
			viewer.setSelectedRange(newStartOffset, newEndOffset - newStartOffset);
		} catch (BadLocationException e) {
			logger.log(LogService.LOG_DEBUG, "Could not move line down. Cause: " + e.getMessage());
		}
	}

	private String switchLines(String text, boolean lastAndEmpty) {
		// Empty-last-line case: in "a\nb\n", moving "b" reads "b\n" and returns "\nb", giving
		// "a\n\nb", so the document no longer ends in a delimiter.
		if (lastAndEmpty)
			return "\n" + text.substring(0, text.length() - 1);

		// The next line has its own delimiter, and x is the block's last "\n": "a\nb\n" becomes
		// "b\na\n".
		if (text.endsWith("\n")) {
			int x = text.lastIndexOf("\n", text.length() - 2);
			return text.substring(x + 1) + text.substring(0, x + 1);
		}
		
		// The next line is the last one and has no delimiter, so one is inserted after it and
		// dropped from the block's end: "a\nb" becomes "b\na".
		int x = text.lastIndexOf("\n");
		return text.substring(x + 1) + "\n" + text.substring(0, x);
	}
	
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		if (!(part.getObject() instanceof IEditor))
			return false;
		ITextViewer viewer = ((IEditor) part.getObject()).getViewer();
		TextSelection selection = (TextSelection) viewer.getSelectionProvider().getSelection();
		boolean canDoOperation = selection.getEndLine() != viewer.getDocument().getNumberOfLines() - 1;

		if (canDoOperation)
			canDoOperation = part.getObject() instanceof IEditor && !((IEditor) part.getObject()).isReadOnly();

		return canDoOperation;
	}

}
