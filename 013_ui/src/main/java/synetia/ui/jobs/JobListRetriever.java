/*
 * Queries one connected system for the jobs that match a single JobFilter. Each non-null filter
 * field becomes a JobList selection criterion, a fixed set of attributes is requested, and the
 * subsystem filter is then applied here to the returned jobs. The result is stored through
 * IJobFilterService.setJobs and then broadcast on the "listretrieved" topic, with the filter and
 * the jobs as event data. It runs directly on whichever thread calls run, either the background
 * retriever thread or a refresh request.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.ConnectionDroppedException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobList;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.IJobFilterService;
import synetia.ui.api.JobFilter;
import synetia.ui.debug.Option;

import org.eclipse.swt.widgets.Display;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class JobListRetriever implements Runnable {
	private final JobFilter filter;
	private final Debug logger = Debug.getInstance();
	private final EventAdmin eventAdmin;
	private IConnection connection;
	private IJobFilterService jobFilterService;

	public JobListRetriever(IConnection connection, JobFilter filter, EventAdmin eventAdmin,
			IJobFilterService jobFilterService) {
		this.connection = connection;
		this.filter = filter;
		this.eventAdmin = eventAdmin;
		this.jobFilterService = jobFilterService;
	}

	@Override
	public void run() {
		logger.info(Option.job, "Retrieving job list for filter " + filter.name);

		// A disconnected system gives no list and sends no event; the stored jobs stay as they
		// were.
		if (!connection.isConnected())
			return;

		JobList jobList = new JobList(connection.getSystem());

		try {
			// Clears any criteria first, so that only this filter's fields restrict the query.
			jobList.clearJobSelectionCriteria();

			// A null field leaves that property unrestricted.
			if (filter.selectionJobName != null)
				jobList.addJobSelectionCriteria(JobList.SELECTION_JOB_NAME, filter.selectionJobName);

			if (filter.selectionJobQueue != null)
				jobList.addJobSelectionCriteria(JobList.SELECTION_JOB_QUEUE, filter.selectionJobQueue);

			if (filter.selectionJobQueueStatus != null)
				switch (filter.selectionJobQueueStatus) {
				case Ready:
					jobList.addJobSelectionCriteria(JobList.SELECTION_JOB_QUEUE_STATUS_READY, Boolean.TRUE);
					break;
				case Held:
					jobList.addJobSelectionCriteria(JobList.SELECTION_JOB_QUEUE_STATUS_HELD, Boolean.TRUE);
					break;
				default:
					break;
				}

			if (filter.selectionJobType != null)
				switch (filter.selectionJobType) {
				case Autostart:
					jobList.addJobSelectionCriteria(JobList.SELECTION_JOB_TYPE, "A");
					break;
				case Batch:
					jobList.addJobSelectionCriteria(JobList.SELECTION_JOB_TYPE, "B");
					break;
				case Interactive:
					jobList.addJobSelectionCriteria(JobList.SELECTION_JOB_TYPE, "I");
					break;
				default:
					break;
				}

			if (filter.selectionStatus != null)
				switch (filter.selectionStatus) {
				// Each case sets all three primary-status flags, one true and two false, so the
				// list holds only jobs in that one status.
				case Active:
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_ACTIVE, Boolean.TRUE);
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_JOBQ, Boolean.FALSE);
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_OUTQ, Boolean.FALSE);
					break;
				case JobQueue:
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_ACTIVE, Boolean.FALSE);
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_JOBQ, Boolean.TRUE);
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_OUTQ, Boolean.FALSE);
					break;
				case OutQueue:
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_ACTIVE, Boolean.FALSE);
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_JOBQ, Boolean.FALSE);
					jobList.addJobSelectionCriteria(JobList.SELECTION_PRIMARY_JOB_STATUS_OUTQ, Boolean.TRUE);
					break;
				default:
					break;
				}

			if (filter.selectionUserName != null)
				jobList.addJobSelectionCriteria(JobList.SELECTION_USER_NAME, filter.selectionUserName);

			// The filter's current-user field is matched against the job's initial user.
			if (filter.selectionCurrentUserName != null)
				jobList.addJobSelectionCriteria(JobList.SELECTION_INITIAL_USER, filter.selectionCurrentUserName);

			// These attributes are loaded together with the list; the subsystem check below reads
			// SUBSYSTEM from each job.
			jobList.addJobAttributeToRetrieve(Job.ACTIVE_JOB_STATUS);
			jobList.addJobAttributeToRetrieve(Job.JOB_QUEUE);
			jobList.addJobAttributeToRetrieve(Job.JOB_QUEUE_STATUS);
			jobList.addJobAttributeToRetrieve(Job.JOB_STATUS);
			jobList.addJobAttributeToRetrieve(Job.SUBSYSTEM);

			jobList.load();

			List<Job> jobs = new ArrayList<>();

			// The loop has no braces, so the try block below is its entire body.
			for (Enumeration<Job> jobsEnumeration = jobList.getJobs(); jobsEnumeration
					.hasMoreElements();)

				try {
					Job job = jobsEnumeration.nextElement();

					if (filter.selectionSubsystem != null) {
						// Case-insensitive substring match: a filter value of "bat" keeps a job
						// whose subsystem text contains "BAT".
						if (job.getSubsystem().toLowerCase().contains(filter.selectionSubsystem.toLowerCase()))
							jobs.add(job);
					} else
						jobs.add(job);
				} catch (NoSuchElementException e) {

					// Stops early if the enumeration runs out even though hasMoreElements reported
					// more elements.
					break;
				}

			// Stored before the event is sent, so listeners that call listJobs see the new list.
			jobFilterService.setJobs(filter, jobs);

			{
				Map<String, Object> data = new HashMap<>();
				data.put("filter", filter);
				data.put("jobs", jobs);
				eventAdmin.sendEvent(new Event("synetia/ui/jobs/listretrieved", data));
			}
		} catch (ConnectionDroppedException connectionDropped) {

		} catch (Exception e) {
			logger.error(Option.job, "Could not get job list for filter " + filter, e);

			// The error dialog is shown only when running on the SWT UI thread, as with a refresh
			// started from the UI; failures on the background thread are only logged.
			if (Display.getDefault().getThread() == Thread.currentThread()) {
				Notifier.error(Messages.ui_jobs_filter,
						String.format(Messages.ui_jobs_cld_not_load, filter.name) + System.lineSeparator()
								+ e.getMessage());
			}
		} finally {
			try {
				// Runs on every path once the JobList exists, including a dropped connection.
				jobList.close();
			} catch (Exception e) {
				logger.error(Option.job, "Could not close job list for filter " + filter, e);
			}
		}
	}
}
