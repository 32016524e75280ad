/*
 * Works out which library names to show for one connection, stores them in the workspace store and
 * posts an event with the names, the viewer id and the connection name. The job does this only
 * while the connection is connected; otherwise it returns an ERROR status and posts nothing.
 * assembleLibraries takes its names from one source in a fixed order: a single injected library
 * name; else every library on the system when the connection shows all libraries; else the system
 * library list (if enabled) followed by the connection's listed libraries. Jobs of this class
 * count as one family per connection name.
 */
package synetia.ui.util;

import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectList;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.Constants;
import synetia.ui.debug.Option;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Class to load library objects of a connection from the remote system to the
 * local workspace.
 * 
 */
public class LibraryLoader extends Job {

	@Inject
	private IConnectionUtilities connUtil;
	@Inject
	private IEventBroker eventBroker;
	@Inject
	private IWorkspaceStore workspaceStore;
	/**
	 * Optional here, so it can also be supplied through setConnection; it must be set before the
	 * job runs, since doRun dereferences it.
	 */
	@Inject @Optional
	private IConnection connection;
	@Inject @Named("synetia.ui.library") @Optional
	private String libraryName;
	
	private Debug logger = Debug.getInstance();
	/**
	 * Stays -1 unless setSourceId is called; the value is posted as viewerId.
	 */
	private Long sourceId = -1l;

	public LibraryLoader() {
		super(Messages.ui_libloader_job_title);
		setPriority(Job.SHORT);
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		logger.traceEntry(Option.loading, monitor);
		IStatus status = doRun(monitor);
		logger.traceExit(Option.loading, status);
		return status;
	}

	private IStatus doRun(IProgressMonitor monitor) {
		if (getConnection().isConnected()) {
			// The total is unknown because the number of libraries is only known after listing
			// them.
			monitor.beginTask(Messages.ui_libloader_task, IProgressMonitor.UNKNOWN);
			List<String> libraries = assembleLibraries(getConnection());
			workspaceStore.addLibraries(connection, libraries);
			Map<String, Object> map = new HashMap<>();
			map.put(IEventBroker.DATA, libraries);
			map.put("viewerId", getSourceId());
			map.put("connection", connection.getName());
			eventBroker.post("synetia/ui/loader/libraries/loaded", map);
			
			return new Status(IStatus.OK, Constants.PLUGIN_ID, 
					String.format(Messages.ui_libloader_success, getConnection().getName()));
		}
		return new Status(IStatus.ERROR, Constants.PLUGIN_ID,
				Messages.ui_libloader_error);
	}

	private List<String> assembleLibraries(IConnection connection) {
		List<String> libraries = new LinkedList<>();

		// An injected library name wins outright, and no other source is consulted.
		if(libraryName != null) {
			libraries.add(libraryName);
			return libraries;
		}
		
		if (connection.showAllLibraries()) {
			// Libraries are *LIB objects in QSYS, so this lists every library on the system.
			ObjectList objectList = new ObjectList(
					connection.getSystem(), "QSYS", "*ALL", "*LIB");

			try {
				@SuppressWarnings("rawtypes")
				Enumeration objectDescriptions = objectList.getObjects();
				while (objectDescriptions.hasMoreElements()) {
					ObjectDescription objectDescription = (ObjectDescription) objectDescriptions
							.nextElement();
					libraries.add(objectDescription.getName());
				}
				return libraries;
			} catch (Exception e) {
				logger.error("Could not load list of all libraries from system.", e);
				Notifier.error(
						Messages.ui_libloader_notify_title, 
						Messages.ui_libloader_notify_error);
			}
			// After a failure this returns whatever names were collected before the exception,
			// possibly none, and the connection's listed libraries are not added in this branch.
			return libraries;
		}

		if (connection.showLibraryList()) {
			List<String> libraryList = connUtil.getLibraryList(connection);
			// Copied as given; only the listed libraries below are checked for duplicates.
			libraries.addAll(libraryList);
		}

		for (String lib : connection.getListedLibraries()) {
			// Adds each listed library only if not already present, keeping the first position;
			// for example, a library list [A, B] and listed libraries [B, C] give [A, B, C].
			if (!libraries.contains(lib)) {
				libraries.add(lib);
			}
		}

		return libraries;
	}

	public IConnection getConnection() {
		return connection;
	}

	public void setConnection(IConnection connection) {
		this.connection = connection;
	}

	public Long getSourceId() {
		return sourceId;
	}

	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}

	@Override
	public boolean belongsTo(Object family) {
		// Groups jobs by connection name, so a join or cancel for one connection reaches this
		// loader.
		return connection.getName().equals(family);
	}
}
