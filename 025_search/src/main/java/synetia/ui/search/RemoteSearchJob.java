package synetia.ui.search;

import java.text.MessageFormat;

import synetia.i18n.Messages;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs a {@link RemoteSearchQuery} in the background. When it is done, the
 * {@link SearchResultJobListener} publishes the query's search result.
 */
public class RemoteSearchJob extends Job {

	private final RemoteSearchQuery fQuery;

	public RemoteSearchJob(RemoteSearchQuery query) {
		// The title names the directory for a directory search and the library otherwise, so the
		// progress view shows what is searched.
		super(MessageFormat.format(query.isSearchDirectory() ? Messages.search_job_title_dir : Messages.search_job_title_srcf,
				query.getSearchString(), query.isSearchDirectory() ? query.getSearchDirectory() : query.getSearchLibrary()));
		fQuery = query;
		// A user job, so the platform shows its progress to the user instead of running it
		// silently.
		setUser(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The query's status becomes the job's result, so a failed search ends the job with that
		// status.
		return fQuery.run(monitor);
	}

	public SearchResult getSearchResult() {
		return fQuery.getSearchResult();
	}
}
