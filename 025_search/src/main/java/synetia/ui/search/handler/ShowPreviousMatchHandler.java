/*
 * Gets the match to show by asking the search result part to select its previous match.
 */
package synetia.ui.search.handler;

import synetia.ui.search.EventFileEntryMatch;
import synetia.ui.search.SearchResultPart;

/**
 * Handler for the previous match.
 *
 */
public class ShowPreviousMatchHandler extends AbstractSearchHandler {
	
	@Override
	protected EventFileEntryMatch getMatch(SearchResultPart part) {
		return part.selectPreviousMatch();
	}
	

}
