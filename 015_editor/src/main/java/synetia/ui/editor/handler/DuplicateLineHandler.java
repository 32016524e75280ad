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
import org.eclipse.swt.graphics.Point;
import org.osgi.service.log.LogService;

/**
 * The handler duplicates the line containing the selection, i.e. the caret.
 * Comparable to the default "Copy Line Down" command in Eclipse IDE. 
 *
 */
public class DuplicateLineHandler {

	@Inject
	private LogService logger;
	
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// if no editor is provided or current document is readonly, the command cannot be executed
		if (part.getObject() instanceof IEditor && !((IEditor) part.getObject()).isReadOnly()) {
			return true;
		}
		return false;
	}
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextViewer viewer = ((IEditor) part.getObject()).getViewer();
		Point selectedRange = viewer.getSelectedRange();
		try {
			// search for the current line
			int startLine = viewer.getDocument().getLineOfOffset(selectedRange.x);
			int lineStartOffset = viewer.getDocument().getLineOffset(startLine);
			int lineLength = viewer.getDocument().getLineLength(startLine);
			String text = viewer.getDocument().get(lineStartOffset, lineLength);
			// search for the position behind the current line
			int insertOffset = lineStartOffset + lineLength;
			// line without separator is handled differently
			if (!text.endsWith("\n")) {
				text = "\n" + text;
				lineLength++;
			}
			// insert the line
			viewer.getDocument().replace(insertOffset, 0, text);
			// move the caret and the view to the new line
			int newCursorPosition = selectedRange.x + lineLength;
			viewer.setSelectedRange(newCursorPosition, 0);
			viewer.revealRange(newCursorPosition, 1);
		}
		catch (BadLocationException e) {
			logger.log(LogService.LOG_ERROR, "Could not duplicate line.", e);
		}
	}
	
}
