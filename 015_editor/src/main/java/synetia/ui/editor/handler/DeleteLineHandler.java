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
 * The handler deletes the line containing the selection, i.e. the caret.
 * Comparable to the default "Delete Line" command in Eclipse IDE. 
 *
 */
public class DeleteLineHandler {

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
			// search for the current line: the one the selection starts on (a moved line stays
			// selected with its line break, so its end is already on the next line)
			int currentLine = viewer.getDocument().getLineOfOffset(selectedRange.x);
			int startOffset = viewer.getDocument().getLineOffset(currentLine);
			int column = selectedRange.x - startOffset;
			int lineLength = viewer.getDocument().getLineLength(currentLine);
			boolean lastLine = (currentLine == viewer.getDocument().getNumberOfLines() - 1);
			if (lastLine && currentLine > 0) {
				// the last line has no delimiter: the one before it goes too, so the line is gone
				int delimiter = viewer.getDocument().getLineDelimiter(currentLine - 1).length();
				startOffset -= delimiter;
				lineLength += delimiter;
			}
			// remove the line through the SWT text widget
			viewer.getTextWidget().replaceTextRange(startOffset, lineLength, "");
			
			// On the last line there is no following line to keep the column on, so the caret goes
			// to the document end.
			if (lastLine) {
				// last line has no delimiter so just move to the end
				viewer.setSelectedRange(viewer.getDocument().getLength(), 0);
			}
			else if (column > viewer.getDocument().getLineLength(currentLine)) {
				// the line now at this position is shorter and the calculated old column would be too big
				viewer.setSelectedRange(startOffset + viewer.getDocument().getLineLength(currentLine) - 1, 0);
			}
			else {
				// move cursor to column position on the new line
				viewer.setSelectedRange(startOffset + column, 0);
			}
		}
		catch (BadLocationException e) {
			logger.log(LogService.LOG_DEBUG, "Could not delete line. Cause: " + e.getMessage());
		}
	}
	
}
