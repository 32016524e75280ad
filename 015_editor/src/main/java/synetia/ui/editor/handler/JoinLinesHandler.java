/*
 * Joins the line holding the end of the selection with the line below it, in place, in editors
 * that are not read-only. The next line's leading whitespace, and a leading // marker with the
 * whitespace after it, are cut together with the current line's trailing whitespace and the
 * delimiter between them, and one space takes their place. A blank next line is removed instead.
 * The two index helpers measure the whitespace to cut, and every edit goes through the viewer's
 * text widget.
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
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.graphics.Point;
import org.osgi.service.log.LogService;

public class JoinLinesHandler {

	@Inject
	private LogService logger;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		if (part.getObject() instanceof IEditor && !((IEditor) part.getObject()).isReadOnly())
			return true;
		else
			return false;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		ITextViewer viewer = ((IEditor) part.getObject()).getViewer();
		Point selectedRange = viewer.getSelectedRange();
		try {
			IDocument document = viewer.getDocument();
			// The line comes from the selection's end (x plus length), so with several lines
			// selected only the last one is joined to its successor.
			int currentLine = document.getLineOfOffset(selectedRange.x + selectedRange.y);
			// no next line => do nothing
			if (document.getNumberOfLines() > currentLine + 1) {
				IRegion nextLineInfo = document.getLineInformation(currentLine + 1);
				String nextLine = document.get(nextLineInfo.getOffset(), nextLineInfo.getLength());
				// -1 means the next line is empty or holds only whitespace.
				int x = indexOfFirstNonWhitespace(nextLine);

				//completely empty?
				if (x == -1) {
					// getLineLength counts the line's delimiter, so the blank line disappears
					// entirely instead of leaving an empty one.
					int lineLength = document.getLineLength(currentLine + 1);
					viewer.getTextWidget().replaceTextRange(nextLineInfo.getOffset(), lineLength, "");
				} else {
					//line starts with '//' check if there are empty space characters after this
					if (nextLine.startsWith("//", x)) {
						x = x + 2;
						// Example: for the next line "  // bar", x is 2, then 4, and the substring
						// " bar" adds 1, so x ends at 5, the index of 'b'.
						int additionalOffset = indexOfFirstNonWhitespace(nextLine.substring(x));
						x = x + additionalOffset;
					}
					IRegion currentLineInfo = document.getLineInformation(currentLine);
					String line = document.get(currentLineInfo.getOffset(), currentLineInfo.getLength());
					// This is a count of trailing whitespace characters, not an index.
					int offsetModifier = indexOfLastNonWhitespace(line);
					// The range starts one character before the next line, where a one-character
					// delimiter sits, backed up over the trailing whitespace. It spans that
					// whitespace, the delimiter and x characters. Example: "int a;  " and "    b =
					// 1;" give a modifier of 2 and an x of 4, so 7 characters become one space:
					// "int a; b = 1;".
					viewer.getTextWidget().replaceTextRange(nextLineInfo.getOffset() - 1 - offsetModifier, x + 1 + offsetModifier, " ");
				}
			}
		} catch (BadLocationException e) {
			logger.log(LogService.LOG_DEBUG, "Could not join lines. Cause: " + e.getMessage());
		}
	}

	/**
	 * Returns the index of the first non-whitespace character, or -1 for an empty or
	 * all-whitespace string.
	 */
	private int indexOfFirstNonWhitespace(String nextLine) {
		for (int i = 0; i < nextLine.length(); i++) {
			if (!Character.isWhitespace(nextLine.charAt(i)))
				return i;
		}
		return -1;
	}
	
	/**
	 * Counts the whitespace after the last non-whitespace character: "foo  " (length 5, last
	 * non-blank at 2) gives 5 - 3 = 2. An empty or all-whitespace line gives 0.
	 */
	private int indexOfLastNonWhitespace(String line) {
		for (int i = line.length()-1; i >= 0; i--) {
			if (!Character.isWhitespace(line.charAt(i)))
				return (i+1-line.length())* -1;
		}
		return 0;
	}

}
