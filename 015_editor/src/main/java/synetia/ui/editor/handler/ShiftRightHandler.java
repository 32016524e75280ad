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
import org.eclipse.jface.text.IRewriteTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextSelection;
import org.osgi.service.log.LogService;

public class ShiftRightHandler {

	@Inject
	private Adapter adapter;

	@Inject
	private LogService logger;

	/**
	 * Checks wether the operation should be enabled or not
	 */
	@CanExecute
	public boolean canExecute(@Named("e4ActivePart") MPart part) {
		boolean canDoOperation = part.getObject() instanceof IEditor;
		if (canDoOperation) {
			canDoOperation = !((IEditor) part.getObject()).isReadOnly();
		}
		if (canDoOperation) {
			canDoOperation = adapter.adapt(part.getObject(), IRewriteTarget.class) != null;
		}
		if (canDoOperation) {
			// Disabled while template proposal positions are present in the document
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
	 * Tabs to the right
	 */
	@Execute
	public void execute(@Named("e4ActivePart") MPart part,
			@Preference(nodePath = "synetia.application") IEclipsePreferences applicationPreferences) {
		// The width is read even when tabs are kept as tabs; it then only decides whether the
		// prefix is spaces or a single tab.
		Integer tabWidth = applicationPreferences.getInt("synetia.ui.editor.tabwidth", 4);
		boolean tabsToSpaces = applicationPreferences.getBoolean("synetia.ui.editor.spacesfortabs", true);
		String shiftPrefix = tabsToSpaces ? StringUtils.repeat(" ", tabWidth) : "\t"; //$NON-NLS-1$ //$NON-NLS-2$

		ITextViewer viewer = ((IEditor) part.getObject()).getViewer();
		IDocument document = viewer.getDocument();
		IRewriteTarget target = adapter.adapt(part.getObject(), IRewriteTarget.class);
		TextSelection selection = (TextSelection) viewer.getSelectionProvider().getSelection();

		try {
			// Works as Tab if no selection was made
			if (selection.getLength() == 0) {
				// With no selection the prefix is inserted at the caret itself, not at the line
				// start, and the caret moves to just after it.
				document.replace(selection.getOffset(), 0, shiftPrefix);
				viewer.setSelectedRange(selection.getOffset() + shiftPrefix.length(), 0);
			} else {
				// If a shift is done across one row only...
				if (selection.getStartLine() == selection.getEndLine()) {
					int lineStart = document.getLineOffset(selection.getStartLine());
					int lineLength = document.getLineLength(selection.getStartLine());
					// Check if the whole line without the line break was selected
					if (selection.getOffset() == lineStart && selection.getLength() == lineLength - 1) {
						target.beginCompoundChange();
						try {
							target.getDocument().replace(document.getLineOffset(selection.getStartLine()), 0, shiftPrefix);
							viewer.setSelectedRange(lineStart, selection.getLength() + shiftPrefix.length());
						} finally {
							target.endCompoundChange();
						}
					} else {
						// A partial selection on one line gets the prefix at the selection start,
						// and the whole selection moves right unchanged in length.
						document.replace(selection.getOffset(), 0, shiftPrefix);
						viewer.setSelectedRange(selection.getOffset() + shiftPrefix.length(), selection.getLength());
					}
				} else {
					int lineIndex = selection.getStartLine();
					int endLineIndex = selection.getEndLine();
					// If we did not start from offset 0 in the start line, we need an additional indent
					boolean selectedWholeLine = document.getLineOffset(lineIndex) == selection.getOffset();
					int paddedCharsCount = 0;
					target.beginCompoundChange();
					try {
						while (lineIndex <= endLineIndex) {
							// Offsets are read again after each insert, because earlier inserts
							// move the offsets of the lines that follow.
							int lineStart = document.getLineOffset(lineIndex);
							target.getDocument().replace(lineStart, 0, shiftPrefix);
							lineIndex++;
							paddedCharsCount += shiftPrefix.length();
						}
						// If we did not select whole lines only, we have to subtract the first line shiftPrefix length
						paddedCharsCount = selectedWholeLine ? paddedCharsCount : paddedCharsCount
								- shiftPrefix.length();
						// Need to re-add the indent on first line to selection offset
						int newSelectionOffset = selectedWholeLine ? selection.getOffset() : selection.getOffset()
								+ shiftPrefix.length();
						viewer.setSelectedRange(newSelectionOffset, selection.getLength() + paddedCharsCount);
					} finally {
						target.endCompoundChange();
					}
				}
			}
		} catch (BadLocationException e) {
			logger.log(LogService.LOG_ERROR, "Could not shift line right. Error: " + e.getMessage()); //$NON-NLS-1$
		}
	}

}
