/*
 * Gets the match to show by asking the search result part to select its next match.
 */
package synetia.ui.search.handler;

import synetia.ui.search.EventFileEntryMatch;
import synetia.ui.search.SearchResultPart;

/**
 * Handler for the next match.
 *
 */
public class ShowNextMatchHandler extends AbstractSearchHandler {

	@Override
	protected EventFileEntryMatch getMatch(SearchResultPart part) {
		return part.selectNextMatch();
	}
}
