package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.IEditor;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.swt.graphics.Point;
import org.osgi.service.log.LogService;

/**
 * The handler adds an empty line behind the current line, independent of
 * the cursor position. The new line is indented to match the current line. 
 *
 */
public class AlternateInsertLineHandler {

	@Inject
	private UISynchronize sync;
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
		IDocument document = viewer.getDocument();
		Point selectedRange = viewer.getSelectedRange();
		try {
			// search for the current line
			IRegion region = document.getLineInformationOfOffset(selectedRange.x);
			// get the current indentation length
			int indentationLength = getIndentationLength(document, region);
			// get the insertion offset at the end of the line
			int insertionOffset = region.getOffset() + region.getLength();
			// prepare the text to insert by getting default line delimiter and creating
			// an indentation with space characters
			String lineDelimiter = TextUtilities.getDefaultLineDelimiter(document);
			// Indentation is always rebuilt as spaces, one per leading whitespace character; a tab
			// in the current line becomes a single space.
			String insertionString = lineDelimiter + StringUtils.repeat(" ", indentationLength);
			// insert the string at the end of the current line
			document.replace(insertionOffset, 0, insertionString);
			// move the cursor to the indented position
			int newCaretPosition = insertionOffset + insertionString.length();
			// Caret lands after the inserted indentation, e.g. line at offset 10 of length 8 with
			// "\n" and 4 spaces gives 10+8+5 = 23.
			viewer.setSelectedRange(newCaretPosition, 0);
			viewer.revealRange(newCaretPosition, 0);
		}
		catch (BadLocationException ble) {
			// The error is reported through syncExec so logging and the notification run on the UI
			// thread.
			sync.syncExec(new Runnable() {
				
				@Override
				public void run() {
					logger.log(LogService.LOG_ERROR, "Could not insert new line below current position.", ble);
					Notifier.error(Messages.editor_handler_altinsert_title,
							Messages.editor_handler_altinsert_error);
				}
			});
		}
	}
	
	private int getIndentationLength(IDocument document, IRegion line) throws BadLocationException {
		// get start of the line and its maximum length
		int pos = line.getOffset();
		// The line region excludes the delimiter, so the loop stops at the line end and a blank
		// line yields its full whitespace length.
		int max = pos+ line.getLength();
		// iterate over the line to find the end of the indentation
		for (;(pos < max && Character.isWhitespace(document.getChar(pos)));pos++);
		// return the length of the indentation
		return pos - line.getOffset();
	}
	
}
