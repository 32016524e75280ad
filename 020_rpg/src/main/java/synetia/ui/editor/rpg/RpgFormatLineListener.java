/*
 * Keeps the column ruler above a fixed-format RPG source in step with the caret. On each key
 * release or mouse press, it reads the line that holds the selection start and classifies it by
 * what stands in fixed columns. It then hands the FormatLineProvider's ruler for that line type,
 * together with the caret's column, to the FormatLine. Documents whose text starts with **FREE, in
 * any case, have no column layout, so the ruler is hidden for them and shown again otherwise.
 */
package synetia.ui.editor.rpg;

import java.text.MessageFormat;

import synetia.common.debug.Debug;
import synetia.common.model.LineType;
import synetia.ui.editor.FormatLine;
import synetia.ui.editor.FormatLineListener;
import synetia.ui.editor.FormatLineProvider;
import synetia.ui.editor.ISourceViewerExtension;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;

public class RpgFormatLineListener extends FormatLineListener {

	private static final String FREE = "**FREE";
	private FormatLine formatLine;
	private ISourceViewerExtension editorExtension;
	private Debug logger = Debug.getInstance();
	private FormatLineProvider formatLineProvider;

	public RpgFormatLineListener(ISourceViewerExtension editorExtension, FormatLineProvider formatLineProvider, FormatLine formatLine) {
		this.editorExtension = editorExtension;
		this.formatLineProvider = formatLineProvider;
		this.formatLine = formatLine;
	}

	/**
	 * Update the format line
	 */
	public void updateFormatLine() {
		// The free-format check comes before any selection work, and visibility is only changed
		// when it differs from the wanted state.
		if (isFreeRpg(this.editorExtension.getDocument())) {
			if (this.formatLine.isVisible())
				this.formatLine.setVisible(false);
			return;
		}

		if (!this.formatLine.isVisible())
			this.formatLine.setVisible(true);

		// Without a selection, the ruler stays visible but keeps its previous label.
		if (this.editorExtension.getSelectionProvider() == null || this.editorExtension.getSelectionProvider().getSelection() == null)
			return;

		ISelection selection = this.editorExtension.getSelectionProvider().getSelection();
		if (selection instanceof ITextSelection) {
			ITextSelection textSelection = (ITextSelection) selection;
			AbstractDocument document = (AbstractDocument) this.editorExtension.getDocument();
			try {

				int lineOffset = document.getLineOffset(textSelection.getStartLine());
				// Example: selection offset 130 on a line starting at offset 120 gives column 10
				// for the label update.
				int relativePosition = textSelection.getOffset() - lineOffset;
				// The line text passed for classification includes its line delimiter, because
				// getLineLength counts it.
				formatLine.updateFormatLabel(this.formatLineProvider.getFormatLine(determineLineType(document.get(lineOffset,
						document.getLineLength(textSelection.getStartLine())))), relativePosition);
			} catch (BadLocationException e) {
				logger.error(MessageFormat.format("Could not update formate line for line {0}. Error: {1}",
						textSelection.getStartLine(), e.getMessage()), e);
			}
		}

	}

	/**
	 * Checks if given document is a free format RPG
	 */
	private boolean isFreeRpg(IDocument document) {
		if (document == null)
			return false;
		// Only the start of the document text is checked; a null document counts as fixed format.
		return StringUtils.startsWithIgnoreCase(document.get(), FREE);
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Updating on release reads the selection after the key has been handled.
		updateFormatLine();
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}

	@Override
	public void mouseDown(MouseEvent e) {
		updateFormatLine();
	}

	@Override
	public void mouseUp(MouseEvent e) {
	}
	
	/**
	 * Determine the line type of the given line.
	 * 
	 * @param line
	 *            String Line to check
	 * @return the line type of the fixed format line
	 */
	private LineType determineLineType(String line) {
		String lineCAPS = line.toUpperCase();
		LineType type = LineType.Empty;

		// Indexes are 0-based, so index 5 is the form-type column and index 6 the next one. The
		// first matching branch wins, which is why the ILEDocs and comment tests come first: a
		// line with D at index 5 and * at index 6 is a Comment, not a Declaration.
		if (line.length() < 6) {
			type = LineType.Empty;
		} else if ((line.length() >= 8)
				&& line.substring(5, 8).equals("/**")) {
			type = LineType.IledocsStart;
		} else if ((line.length() >= 8)
				&& line.substring(6, 8).equals("*/")) {
			type = LineType.IledocsEnd;
		} else if ((line.length() >= 7) && (line.charAt(6) == '*')) {
			type = LineType.Comment;
		} else if ((line.length() >= 6)
				&& (line.charAt(5) == ' ')
				&& line.substring(6).trim().startsWith("//")) {
			type = LineType.Comment;
		} else if ((line.length() >= 6) && ((lineCAPS.charAt(5)) == 'H')) {
			type = LineType.Header;
		} else if ((line.length() >= 6) && ((lineCAPS.charAt(5)) == 'F')) {
			type = LineType.File;
		} else if ((line.length() >= 6) && ((lineCAPS.charAt(5)) == 'D')) {
			type = LineType.Declaration;
		} else if ((line.length() >= 6) && ((lineCAPS.charAt(5)) == 'I')) {
			type = LineType.Input;
		} else if ((line.length() >= 6) && ((lineCAPS.charAt(5)) == 'O')) {
			type = LineType.Output;
		} else if ((line.length() >= 6) && ((lineCAPS.charAt(5)) == 'P')) {
			type = LineType.Procedure;
		} else if ((line.length() >= 6) && ((lineCAPS.charAt(5)) == 'C')) {
			type = LineType.Calculation;
		} else if ((line.length() >= 11)
				&& lineCAPS.substring(6, 11)
						.equals("/COPY")) {
			type = LineType.Copy;
		} else if ((line.length() >= 14)
				&& lineCAPS.substring(6, 14)
						.equals("/INCLUDE")) {
			type = LineType.Include;
		} else if ((line.length() >= 11)
				&& lineCAPS.substring(6, 11)
						.equals("/FREE")) {
			type = LineType.FreeFormStart;
		} else if ((line.length() >= 15)
				&& lineCAPS.substring(6, 15)
						.equals("/END-FREE")) {
			type = LineType.FreeFormEnd;
		} else if ((line.length() >= 8)
				&& line.substring(5, 7)
						.equals(" /")
				&& line.charAt(7) != '/') {
			type = LineType.CompilerDirective;
		} else {
			// Lines matching no rule, including plain free-form code, fall back to Empty.
			type = LineType.Empty;
		}

		return type;
	}

}
