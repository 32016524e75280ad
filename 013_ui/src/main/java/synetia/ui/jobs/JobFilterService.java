/*
 * Keeps each job filter together with the jobs last retrieved for it, stores the set of filters as
 * XML in jobfilters.xml under the bundle's state location, and announces every add, remove and
 * edit as an EventAdmin event. activate must run first, because loading and every later persist
 * build the file path from the state location it sets. Jobs arrive through setJobs, which
 * JobListRetriever calls either from the background JobListRetrieverThread or synchronously from
 * refresh. Only the filters are written to the file; a loaded filter starts with an empty job list
 * until its first retrieval.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.Job;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.extra.xstream.XStream;
import synetia.ui.Constants;
import synetia.ui.api.IJobFilterService;
import synetia.ui.api.JobFilter;
import synetia.ui.debug.Option;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class JobFilterService implements IJobFilterService {

	/**
	 * Keys are the filters that persist writes out, and values are their latest job lists. The
	 * retriever thread writes into it through setJobs while UI callers list and read it.
	 */
	private Map<JobFilter, List<Job>> jobs = new ConcurrentHashMap<>();

	private Debug logger = Debug.getInstance();

	private EventAdmin eventAdmin;
	private IConnectionManager connectionManager;
	private IPath bundleStateLocation;
	/**
	 * In seconds. It is handed to the thread only inside startRetrieval, so a change made while
	 * the thread runs takes effect on the next startRetrieval call.
	 */
	private int retrievalInterval = 60;
	private JobListRetrieverThread retrieverThread;

	void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	void unbindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = null;
	}

	void bindConnectionManager(IConnectionManager service) {
		this.connectionManager = service;
	}

	void unbindConnectionManager(IConnectionManager service) {
		this.connectionManager = null;
	}

	@Override
	public void addJobFilter(JobFilter filter) {
		// A filter equal to an existing key gets its job list replaced by an empty one.
		jobs.put(filter, new ArrayList<Job>());
		persist();

		Map<String, Object> data = new HashMap<>();
		data.put("filter", filter);
		// EventAdmin.sendEvent delivers synchronously, so listeners have run by the time this
		// returns.
		eventAdmin.sendEvent(new Event("synetia/ui/jobs/filter/added", data));
	}

	@Override
	public void removeJobFilter(JobFilter filter) {
		jobs.remove(filter);
		persist();

		Map<String, Object> data = new HashMap<>();
		data.put("filter", filter);
		eventAdmin.sendEvent(new Event("synetia/ui/jobs/filter/removed", data));
	}

	@Override
	public void updateJobFilter(JobFilter filter) {
		// Only rewrites the file and notifies listeners; the job list held for this filter is left
		// as it is.
		persist();

		Map<String, Object> data = new HashMap<>();
		data.put("filter", filter);
		eventAdmin.sendEvent(new Event("synetia/ui/jobs/filter/edited", data));
	}

	@Override
	public void setRetrievalInterval(int seconds) {
		this.retrievalInterval = seconds;
	}

	@Override
	public void startRetrieval() {
		try {
			// A Java thread cannot be started twice, so a finished thread is replaced by a new
			// one, while a live one is reused.
			if (retrieverThread == null || !retrieverThread.isAlive()) {
				retrieverThread = new JobListRetrieverThread(this.connectionManager, this, this.eventAdmin);
			}

			// The interval is pushed on every call, so a running thread uses the new value from
			// its next sleep onward.
			retrieverThread.setRetrievalInterval(retrievalInterval);

			if (!retrieverThread.isAlive())
				retrieverThread.start();
		} catch (Exception e) {
			logger.error(Option.job, "Could not restart the job list retriever thread.", e);
		}
	}

	@Override
	public void stopRetrieval() {
		// end clears the running flag and interrupts any sleep, and returns without waiting for
		// the thread to finish its current pass.
		if (retrieverThread != null && retrieverThread.isAlive())
			retrieverThread.end();
	}

	@Override
	public List<JobFilter> listJobFilters(IConnection connection) {
		// Starts from the full list, already sorted by name, and drops every filter whose
		// connectionName differs from the connection's name, so the order is kept.
		List<JobFilter> jobFilters = listJobFilters();

		ListIterator<JobFilter> iterator = jobFilters.listIterator();

		while (iterator.hasNext()) {
			JobFilter jobFilter = iterator.next();

			if (!jobFilter.connectionName.equals(connection.getName()))
				iterator.remove();

		}

		return jobFilters;
	}

	@Override
	public List<JobFilter> listJobFilters() {
		// Copies the keys, so that sorting and the removals done by the other overload never touch
		// the map. String.compareTo is case-sensitive, so "Zeta" sorts before "batch".
		List<JobFilter> jobFilters = new LinkedList<>(jobs.keySet());
		Collections.sort(jobFilters, new Comparator<JobFilter>(){

			@Override
			public int compare(JobFilter jf1, JobFilter jf2) {
				return jf1.name.compareTo(jf2.name);
			}
		});

		return jobFilters;
	}

	@Override
	public List<Job> listJobs(JobFilter filter) {
		// Returns the list object held in the map, or null for an unknown filter; setJobs later
		// refills this same object.
		return jobs.get(filter);
	}

	@Override
	public void refresh(JobFilter filter) {
		IConnection connection = connectionManager.get(filter.connectionName);

		// Runs on the caller's thread and blocks until the query is done.
		new JobListRetriever(connection, filter, eventAdmin, this).run();
	}

	public void activate(BundleContext context) {
		Bundle bundle = Platform.getBundle(Constants.PLUGIN_ID);
		bundleStateLocation = Platform.getStateLocation(bundle);

		// Fills the map with the stored filters, each paired with an empty list.
		load();
	}

	public void deactivate() {
		stopRetrieval();
	}

	private StaxDriver createSerializationDriverInstance() {
		return new StaxDriver();
	}

	@SuppressWarnings("unchecked")
	private void load() {
		File file = getSerializedJobFiltersFile();

		// A missing or unreadable file leaves the service with no filters, and nothing is thrown.
		if (!file.exists()) {
			logger.info(Option.job, "No job filters to load.");
			return;
		}

		if (!file.canRead()) {
			logger.warn(Option.job, "Could no read job filters file. No permission.");
			return;
		}

		XStream xstream = new XStream(createSerializationDriverInstance());
		// Uses this bundle's class loader, so XStream can resolve the JobFilter class under OSGi.
		xstream.setClassLoader(getClass().getClassLoader());
		InputStreamReader reader = null;

		try {
			reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		} catch (Exception e) {
			logger.error(Option.job, "Could not read jobfilters from  " + file.getAbsolutePath(), e);
		}

		if (reader != null) {
			try {
				List<JobFilter> jobFilters = (List<JobFilter>) xstream.fromXML(reader);

				for (JobFilter jobFilter : jobFilters) {
					jobs.put(jobFilter, new ArrayList<Job>());
				}
			} catch (Exception e) {
				logger.error(Option.job, "Could not parse job filters from " + file.getAbsolutePath(), e);
			}
		}
	}

	private void persist() {
		File file = getSerializedJobFiltersFile();
		// Creates the state directory first, so the file can be created on first use.
		file.getParentFile().mkdirs();

		try {
			file.createNewFile();
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			XStream xstream = new XStream(createSerializationDriverInstance());
			xstream.setClassLoader(getClass().getClassLoader());
			// Writes the name-sorted filter list, not the jobs, and rewrites the whole file on
			// each call.
			xstream.toXML(listJobFilters(), writer);
			writer.close();
		} catch (Exception e) {
			logger.error(Option.job, "Could not write job filters to " + file.getAbsolutePath(), e);
		}
	}

	private File getSerializedJobFiltersFile() {
		IPath path = bundleStateLocation.append("jobfilters.xml");

		return path.toFile();
	}

	@Override
	public void setJobs(JobFilter filter, List<Job> retrievedJobs) {
		List<Job> jobs = this.jobs.get(filter);

		// A filter the service has not seen yet is registered first, which also persists it and
		// sends the added event.
		if (jobs == null) {
			addJobFilter(filter);
			jobs = this.jobs.get(filter);
		}

		// Refilled in place, so lists handed out earlier by listJobs show the new jobs.
		jobs.clear();
		jobs.addAll(retrievedJobs);
	}

	@Override
	public JobFilter getJobFilterByName(String name) {
		// Linear scan that returns the first match in the map's unordered iteration, or null when
		// no filter has that name.
		for (Iterator<JobFilter> iterator = jobs.keySet().iterator(); iterator.hasNext();) {
			JobFilter filter = iterator.next();

			if (filter.name.equals(name))
				return filter;
		}

		return null;
	}

	@Override
	public boolean isRetrieving() {
		// True while the thread is alive, including while it sleeps between passes.
		if (retrieverThread != null && retrieverThread.isAlive())
			return true;

		return false;
	}

}
