/*
 * Removes one indentation step from the start of the caret's line or of every selected line, but
 * only when the affected lines begin with whitespace. canExecute enables the command only for a
 * writable IEditor that adapts to IRewriteTarget and whose document has no template proposal
 * position category. execute reads the tab preferences first, then uses the two canShift overloads
 * as guards before it edits anything. Multi-line edits run inside one compound change on the
 * rewrite target, so a single undo reverts the whole shift, and the selection is then recomputed.
 */
package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.ui.api.IEditor;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.adapter.Adapter;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextSelection;
import org.osgi.service.log.LogService;

public class ShiftLeftHandler {

	@Inject
	private Adapter adapter;

	@Inject
	private LogService logger;

	/**
	 * Checks wether the operation should be enabled or not
	 */
	@CanExecute
	public boolean canExecute(@Named("e4ActivePart") MPart part) {
		// Each check runs only if the previous one passed, so the IEditor casts below are reached
		// only for editor objects.
		boolean canDoOperation = part.getObject() instanceof IEditor;
		if (canDoOperation) {
			canDoOperation = !((IEditor) part.getObject()).isReadOnly();
		}
		if (canDoOperation) {
			canDoOperation = adapter.adapt(part.getObject(), IRewriteTarget.class) != null;
		}
		// Disabled while template proposal positions are present in the document
		if (canDoOperation) {
			// The template proposal category is looked up by name in the document's position
			// categories; its presence alone disables the shift.
			String[] positionCategories = ((IEditor) part.getObject()).getDocument().getPositionCategories();
			for (String category : positionCategories) {
				if (category.equals("synetia.template.proposal.category")) {
					return false;
				}
			}
		}
		return canDoOperation;
	}

	/**
	 * Tabs to the left
	 */
	@Execute
	public void execute(@Named("e4ActivePart") MPart part,
			@Preference(nodePath = "synetia.application") IEclipsePreferences applicationPreferences) {
		boolean tabsToSpaces = applicationPreferences.getBoolean("synetia.ui.editor.spacesfortabs", true);
		// When tabs are real tab characters, one step is a single character, so tabWidth becomes
		// 1; with spaces it is the configured width, default 4.
		Integer tabWidth = tabsToSpaces ? applicationPreferences.getInt("synetia.ui.editor.tabwidth", 4) : 1;

		ITextViewer viewer = ((IEditor) part.getObject()).getViewer();
		IDocument document = viewer.getDocument();
		IRewriteTarget target = adapter.adapt(part.getObject(), IRewriteTarget.class);
		TextSelection selection = (TextSelection) viewer.getSelectionProvider().getSelection();

		try {
			// Works as Shift-Tab if no selection was made
			if (selection.getLength() == 0) {
				// The caret column is ignored: the step is always removed from the start of the
				// caret's line, never at the caret.
				if (canShift(document, selection.getOffset(), tabWidth)) {
					IRegion lineInfo = document.getLineInformationOfOffset(selection.getOffset());
					document.replace(lineInfo.getOffset(), tabWidth, ""); //$NON-NLS-1$
				}
			} else {
				// This is all-or-nothing: if any selected line lacks leading blanks, no line is
				// changed.
				if (canShift(document, selection, tabWidth)) {
					int selectionLength = selection.getLength();
					target.beginCompoundChange();
					try {
						int lineIndex = selection.getStartLine();
						int endLine = selection.getEndLine();
						for (; lineIndex <= endLine; lineIndex++) {
							// Line length includes the line delimiter. Lines no longer than
							// tabWidth are skipped and do not shrink the selection.
							int lineLength = target.getDocument().getLineLength(lineIndex);
							if (lineLength > tabWidth) {
								int lineStart = target.getDocument().getLineOffset(lineIndex);
								target.getDocument().replace(lineStart, tabWidth, ""); //$NON-NLS-1$
								selectionLength -= tabWidth;
							}
						}
						// Fix the selection start if selection does not start from the beginning of the line
						int selectionStart = selection.getOffset();
						// selectedWholeLine is true when the selection begins at column 0 of its
						// first line.
						boolean selectedWholeLine = document.getLineOffset(selection.getStartLine()) == selection
								.getOffset();
						if (!selectedWholeLine) {
							selectionStart -= tabWidth;
							selectionLength += tabWidth; // do not loose a char
						}
						// For example, with tabWidth 4 and a two-line selection at offset 10,
						// length 20, not at column 0: the length drops to 12, then the start moves
						// to 6 and the length grows to 16.
						viewer.setSelectedRange(selectionStart, selectionLength);
					} finally {
						// The compound change is closed in finally, so a BadLocationException
						// still ends the undo group.
						target.endCompoundChange();
					}
				}
			}
		} catch (BadLocationException e) {
			// The failure is only logged. Removals already made inside the compound change are not
			// rolled back.
			logger.log(LogService.LOG_ERROR, "Could not shift line left. Error: " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * The selection can be shifted left if all lines have whitespaces at the beginning
	 */
	private boolean canShift(IDocument document, TextSelection selection, Integer tabWidth)
			throws BadLocationException {
		boolean canDo = true;
		int lineIndex = selection.getStartLine();
		int endLine = selection.getEndLine();
		for (; lineIndex <= endLine; lineIndex++) {
			int lineStart = document.getLineOffset(lineIndex);
			// This reads the first tabWidth characters of each line. Any non-whitespace character
			// among them blocks the whole shift.
			if (StringUtils.isNotBlank(document.get(lineStart, tabWidth))) {
				canDo = false;
			}
		}
		return canDo;
	}

	/**
	 * The line can be shifted left if it has whitespaces at the beginning only
	 */
	private boolean canShift(IDocument document, int offset, Integer tabWidth) throws BadLocationException {
		IRegion lineInfo = document.getLineInformationOfOffset(offset);
		// The length counts the delimiter. With tabWidth 4, the line "    x" followed by a newline
		// has length 6 and passes, and its first four characters are blank.
		if (lineInfo.getLength() > tabWidth) {
			String s = document.get(lineInfo.getOffset(), tabWidth);
			return StringUtils.isBlank(s);
		}
		return false;
	}

}
