package synetia.ui.editor.handler;

import jakarta.inject.Named;

import java.util.Objects;

import synetia.common.debug.Debug;
import synetia.ui.api.IFindReplaceSupport;
import synetia.ui.editor.FindSearchData;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.swt.graphics.Point;

/**
 * Handler class for editor FindReplace operation, specialized for the
 * quick navigation "Find Next" function.
 *
 */
public class FindNextHandler {

	private Debug logger = Debug.getInstance();
	/** store previously used search data, for convenience */
	private static FindSearchData fPreviousFindData;
	
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		return (part.getObject() instanceof IFindReplaceSupport);
	}
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part, @Optional FindSearchData findData) {
		
		IFindReplaceSupport findReplaceSupportingObject = (IFindReplaceSupport) part.getObject();
		IDocument document = findReplaceSupportingObject.getDocument();
		FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(document);
		
		// Prepare to start the search after the current selection or at the beginning
		// if there is no active selection
		int startOffset = 0;
		Point selectedRange = findReplaceSupportingObject.getViewer().getSelectedRange();

		try {
			if (selectedRange != null && selectedRange.x >= 0) {
				startOffset = selectedRange.x;
				
				String currentlySelectedText = document.get(selectedRange.x, selectedRange.y);
				
				// if no text is selected, use the search string of the last usage
				if (currentlySelectedText.isEmpty() && fPreviousFindData != null) {
					currentlySelectedText = fPreviousFindData.searchValue;
				}
				
				// New search data is forward, case-insensitive, literal and wrapping whenever the
				// selection differs from the injected search text.
				if (findData == null || !Objects.equals(currentlySelectedText, findData.searchValue)) {
					// if there currently is no search data or the currently selected text doesnt match the search, initialize new data
					findData = new FindSearchData();
					findData.searchValue = currentlySelectedText;
					findData.caseSensitive = false;
					findData.direction = FindSearchData.Direction.forward;
					findData.regex = false;
					findData.wrapSearch = true;
				}
				
				// Skips past a selection equal to the search text, e.g. a match at 40 of length 5
				// restarts at 45, so the same hit is not found again.
				if (currentlySelectedText.equalsIgnoreCase(findData.searchValue)) {
					// add the length of the searched string (which is "selected") to avoid finding the same result again
					startOffset += selectedRange.y;
				}
			}
			
			// Reached only when the selection is unavailable and no search data was injected.
			if (findData == null) {
				// no previous search data available, abort
				return;
			}
			
			fPreviousFindData = findData;
			IRegion region = adapter.find(startOffset, findData.searchValue, true, findData.caseSensitive, false, findData.regex);
			// One wrap retry from offset 0; if that also fails the selection stays unchanged.
			if (region == null && findData.wrapSearch) {
				// no next occurrence found, start from the top of the document if wrapping search is enabled
				startOffset = 0;
				region = adapter.find(startOffset, findData.searchValue, true, findData.caseSensitive, false,
						findData.regex);
			}
			
			if (region != null) {
				// highlight the found result by selecting the searched string
				findReplaceSupportingObject.getViewer().setSelectedRange(region.getOffset(), region.getLength());
				findReplaceSupportingObject.getViewer().revealRange(region.getOffset(), region.getLength());
			}
		}
		catch (BadLocationException e) {
			this.logger.error("Find Next action resulted in error.", e);
		}
		
	}
	
}
