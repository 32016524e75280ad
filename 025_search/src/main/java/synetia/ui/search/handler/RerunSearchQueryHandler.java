/*
 * Reruns the query behind the result shown in the active search part by scheduling a new
 * RemoteSearchJob for it. Nothing happens if the active part is not a search result part or holds
 * no result yet.
 */
package synetia.ui.search.handler;

import jakarta.inject.Named;

import synetia.ui.search.RemoteSearchJob;
import synetia.ui.search.RemoteSearchQuery;
import synetia.ui.search.SearchResult;
import synetia.ui.search.SearchResultPart;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

/**
 * Handler for the RerunSearchQueryCommand.
 *
 */
public class RerunSearchQueryHandler {

	@Execute
	public void execute(@Named("e4ActivePart") MPart part) {
		Object object = part.getObject();
		if (!(object instanceof SearchResultPart)) {
			return;
		}
		// Get current search result
		SearchResult searchResult = ((SearchResultPart) object).getCurrentSearchResult();
		// Without a result there is no stored query to rerun.
		if (searchResult == null) {
			return;
		}
		// Get the query
		RemoteSearchQuery query = searchResult.getQuery();
		// Create the job
		RemoteSearchJob searchJob = new RemoteSearchJob(query);
		// Schedule the job
		searchJob.schedule();
	}
}
