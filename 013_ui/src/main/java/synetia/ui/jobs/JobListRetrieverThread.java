/*
 * Background thread that keeps the job lists of all filters current. On each pass it sends a
 * "running" event, runs a JobListRetriever for every filter whose connection exists and is
 * connected, sends a "sleeping" event and then sleeps for the interval. It repeats until end is
 * called, and it sends a "thread/ended" event when it stops. These three topics drive the
 * JobStatusControl icon.
 */
package synetia.ui.jobs;

import java.util.HashMap;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.ui.api.IJobFilterService;
import synetia.ui.api.JobFilter;
import synetia.ui.debug.Option;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class JobListRetrieverThread extends Thread {
	private final IJobFilterService service;
	private final Debug logger = Debug.getInstance();
	private final EventAdmin eventAdmin;
	private final IConnectionManager connectionManager;
	private int retrievalInterval = 60;
	private boolean running = true;

	public JobListRetrieverThread(IConnectionManager connectionManager, IJobFilterService service,
			EventAdmin eventAdmin) {
		this.connectionManager = connectionManager;
		this.service = service;
		this.eventAdmin = eventAdmin;
		this.setName("JobListRetriever");
	}

	public void setRetrievalInterval(int seconds) {
		this.retrievalInterval = seconds;
	}

	@Override
	public void run() {
		try {
			while (running) {
				eventAdmin.sendEvent(new Event("synetia/ui/jobs/thread/running", new HashMap<>()));

				// Takes a fresh copy of the filters on each pass, so filters added or removed in
				// the meantime are picked up.
				List<JobFilter> jobFilters = service.listJobFilters();
				logger.debug(Option.job, "Retrieving job lists");

				for (JobFilter jobFilter : jobFilters) {
					// Checked between filters, so end stops the pass after the current query
					// finishes.
					if (!running)
						break;

					IConnection connection = connectionManager.get(jobFilter.connectionName);

					// Filters whose connection is unknown or disconnected are skipped for this
					// pass.
					if (connection != null && connection.isConnected())
						new JobListRetriever(connection, jobFilter, eventAdmin, service).run();
				}

				try {
					eventAdmin.sendEvent(new Event("synetia/ui/jobs/thread/sleeping", new HashMap<>()));
					// The interval is in seconds, so 60 gives 60000 ms. An interrupt from end
					// wakes the thread and the loop condition then exits; an interrupt without end
					// just starts the next pass early.
					sleep(retrievalInterval * 1000);
				} catch (InterruptedException e) {
					logger.info(Option.job, "JobListRetriever thread interupted.");
				}
			}
		} finally {
			// Sent even when an exception from a retriever ends the loop, so the status display
			// does not stay stuck on running.
			eventAdmin.sendEvent(new Event("synetia/ui/jobs/thread/ended", new HashMap<>()));
		}
	}

	public void end() {
		this.running = false;
		this.interrupt();
	}
}
