/*
 * Watches every job that finishes in the platform job manager, since the constructor registers it,
 * and reacts only to RemoteSearchJob instances. On success it stores the job's SearchResult in the
 * SearchResultService, logs the query text at debug level, and posts an OSGi event on
 * "synetia/ui/search/show" carrying the query id. A failed search job only has its status message
 * logged as an error. The three services arrive through the bind methods and are used without null
 * checks, so all must be bound before activate runs or a search job completes.
 */
package synetia.ui.search;

import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

/**
 * This job listener adds the result of a search job to the {@link SearchResultService}.
 * It releases an event to open a new SearchResult part.
 */
public class SearchResultJobListener extends JobChangeAdapter {

	private LogService logger;
	private SearchResultService searchResultService;
	private EventAdmin eventBroker;

	public SearchResultJobListener() {
		Job.getJobManager().addJobChangeListener(this);
	}

	public void bindSearchResultService(SearchResultService service) {
		searchResultService = service;
	}

	public void unbindSearchResultService(SearchResultService service) {
		// Clears the field whatever service is passed in, not only when it matches the bound one.
		searchResultService = null;
	}

	public void bindLogService(LogService logger) {
		this.logger = logger;
	}

	public void unbindLogService(LogService logger) {
		this.logger = null;
	}

	public void bindEventAdmin(EventAdmin eventAdmin) {
		eventBroker = eventAdmin;
	}

	public void unbindEventAdmin(EventAdmin eventAdmin) {
		eventBroker = null;
	}


	/**
	 * Needs the log service bound first, or this call fails.
	 */
	protected void activate() {
		logger.log(LogService.LOG_INFO, "Started listener for SearchResult jobs.");
	}

	@Override
	public void done(IJobChangeEvent event) {
		// Jobs of any other type are ignored, though the listener sees them all.
		if (event.getJob() instanceof RemoteSearchJob) {
			if (event.getResult().isOK()) {
				SearchResult searchResult = ((RemoteSearchJob) event.getJob()).getSearchResult();
				searchResultService.add(searchResult);
				logger.log(LogService.LOG_DEBUG, "Search result added for query " + searchResult.getQuery().getSearchString());
				Dictionary<String, Object> map = new Hashtable<>();
				// "org.eclipse.e4.data" is the key IEventBroker uses for its payload, so e4
				// subscribers receive the query id as the event data.
				map.put("org.eclipse.e4.data", searchResult.getQuery().getId());
				eventBroker.postEvent(new Event("synetia/ui/search/show", map));
			}
			else {
				logger.log(LogService.LOG_ERROR, event.getJob().getResult().getMessage());
			}
		}
	}

}
