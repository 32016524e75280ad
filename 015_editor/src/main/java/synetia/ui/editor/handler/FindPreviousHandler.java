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
 * quick navigation "Find Previous" function.
 *
 */
public class FindPreviousHandler {
	
	private Debug logger = Debug.getInstance();
	
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		return (part.getObject() instanceof IFindReplaceSupport);
	}
	
	/** store previously used search data, for convenience */
	private static FindSearchData fPreviousFindData;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part, @Optional FindSearchData findData) {
		
		IFindReplaceSupport findReplaceSupportingObject = (IFindReplaceSupport) part.getObject();
		IDocument document = findReplaceSupportingObject.getDocument();
		FindReplaceDocumentAdapter adapter = new FindReplaceDocumentAdapter(document);
		
		// Prepare to start the search backwards from the current selection
		int startOffset = 0;
		Point selectedRange = findReplaceSupportingObject.getViewer().getSelectedRange();

		try {
			if (selectedRange != null && selectedRange.x >= 0) {
				// Searching backward from the selection start never re-finds the currently
				// selected match, so no offset adjustment is needed.
				startOffset = selectedRange.x;

				String currentlySelectedText = document.get(selectedRange.x, selectedRange.y);
				
				// if no text is selected, use the search string of the last usage
				if (currentlySelectedText.isEmpty() && fPreviousFindData != null) {
					currentlySelectedText = fPreviousFindData.searchValue;
				}
				
				if (findData == null || !Objects.equals(currentlySelectedText, findData.searchValue)) {
					// if there currently is no search data or the currently selected text doesnt match the search, initialize new data
					findData = new FindSearchData();
					findData.searchValue = currentlySelectedText;
					findData.caseSensitive = false;
					// Only freshly created data is backward; injected search data keeps its own
					// direction field, which is not used by the find call.
					findData.direction = FindSearchData.Direction.backward;
					findData.regex = false;
					findData.wrapSearch = true;
				}
			}
			
			if (findData == null) {
				// no previous search data available, abort
				return;
			}
			
			fPreviousFindData = findData;
			IRegion region = adapter.find(startOffset, findData.searchValue, false, findData.caseSensitive, false, findData.regex);
			if (region == null && findData.wrapSearch) {
				// no previous occurrence found, start from the end of the document if wrapping search is enabled
				startOffset = document.getLength();
				region = adapter.find(startOffset, findData.searchValue, false, findData.caseSensitive, false,
						findData.regex);
			}
			
			if (region != null) {
				// highlight the found result by selecting the searched string
				findReplaceSupportingObject.getViewer().setSelectedRange(region.getOffset(), region.getLength());
				findReplaceSupportingObject.getViewer().revealRange(region.getOffset(), region.getLength());
			}
		}
		catch (BadLocationException e) {
			this.logger.error("Find Previous action resulted in error.", e);
		}
		
	}
	
}
