package synetia.ui.editor.handler;

import jakarta.inject.Named;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import synetia.common.debug.Debug;
import synetia.ui.api.IEditor;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;

/**
 * The handler allows the continuation of comments on the next line,
 * if "enter" is pressed and the coursor is right behind a comment identifier. 
 *
 */
public class ContinueComment {

	/**
	 * The inserted break is always "\n", regardless of the document's own line delimiter.
	 */
	private static final String SEP = "\n";
	
	private Debug logger = Debug.getInstance();
	// RegEx to determine the comment identifier of comments
	Pattern fPattern = java.util.regex.Pattern.compile("^(\\s*[A-Za-z]?[\\*\\/]+\\s?).*?$");
	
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
		// dont modify when text is selected
		if (selectedRange.y > 0) {
			// Any non-empty selection leaves the document untouched, so the key press inserts
			// nothing here.
			return;
		}
		try {
			// get the current line, its start and end
			IDocument document = viewer.getDocument();
			int startLine = document.getLineOfOffset(selectedRange.x);
			int lineStartOffset = document.getLineOffset(startLine);
			int lineLength = document.getLineLength(startLine);
			// get text from start of the line to the cursor
			String part1 = document.get(lineStartOffset, selectedRange.x - lineStartOffset);
			// get text from the cursor to the end of the line
			String part2 = document.get(selectedRange.x, (lineLength + lineStartOffset) - selectedRange.x);
			// match the RegEx
			Matcher m = fPattern.matcher(part1);
			// If the text before the caret does not start with a comment mark (blanks, an optional
			// spec letter, then '*' or '/'), nothing is inserted by this handler.
			if (m.matches()) {
				String comment = m.group(1);
				// The new line repeats the matched prefix, including its indentation, then the
				// text that was right of the caret.
				part2 = SEP + comment + part2;
				// add the comment identifier on the next line after the new line delimiter
				document.replace(selectedRange.x, (lineLength + lineStartOffset) - selectedRange.x, part2);
			}
		}
		catch (BadLocationException e) {
			this.logger.error("Could not duplicate comment line.", e);
		}
	}
	
}
