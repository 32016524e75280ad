/*
 * Moves the lines covered by the selection one line up by swapping them with the line above.
 * execute reads the line above plus the selected lines as one string, reorders it in switchLines,
 * writes it back through the text widget and selects the block at its new place. canExecute
 * disables the command in read-only editors and when the selection starts on the first line.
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

public class MoveLineUpHandler {

	@Inject
	private LogService logger;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		if (!(part.getObject() instanceof IEditor))
			return false;
		ITextViewer viewer = ((IEditor) part.getObject()).getViewer();
		TextSelection selection = (TextSelection) viewer.getSelectionProvider().getSelection();
		boolean canDoOperation = selection.getStartLine() != 0;

		if (canDoOperation)
			canDoOperation = part.getObject() instanceof IEditor && !((IEditor) part.getObject()).isReadOnly();

		return canDoOperation;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextViewer viewer = ((IEditor) part.getObject()).getViewer();
		TextSelection selection = (TextSelection) viewer.getSelectionProvider().getSelection();
		if (selection.getStartLine() == 0)
			return;

		try {
			int startOffset = viewer.getDocument().getLineOffset(selection.getStartLine());
			int endOffset = viewer.getDocument().getLineOffset(selection.getEndLine())
					+ viewer.getDocument().getLineLength(selection.getEndLine());
			int targetOffset = viewer.getDocument().getLineOffset(selection.getStartLine() - 1);
			// The range runs from the start of the line above through the end of the selected
			// block, delimiter included.
			int totalLength = endOffset - targetOffset;
			String text = viewer.getDocument().get(targetOffset, totalLength);

			text = switchLines(text);
			viewer.getTextWidget().replaceTextRange(targetOffset, totalLength, text);
			viewer.revealRange(targetOffset, 1);
			// The block now begins where the line above began and its length is unchanged, so this
			// reselects exactly the moved lines.
			viewer.setSelectedRange(targetOffset, endOffset - startOffset);
		} catch (BadLocationException e) {
			logger.log(LogService.LOG_DEBUG, "Could not move line up. Cause: " + e.getMessage());
		}
	}

	private String switchLines(String text) {
		// Splits only at the first "\n": element 0 is the line above, element 1 the selected
		// block.
		String[] strings = text.split("\n", 2);
		// A block ending in a delimiter keeps it: "a\nb\n" becomes "b\na\n". A block at the
		// document's end without one gets a delimiter inserted: "b\nc" becomes "c\nb".
		if (strings[1].endsWith("\n"))
			return strings[1] + strings[0] + "\n";
		else
			return strings[1] + "\n" + strings[0];
	}

}
