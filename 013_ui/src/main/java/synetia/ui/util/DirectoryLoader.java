/*
 * Lists one directory of the remote IFS file system and registers each entry as a StreamFile in
 * the workspace store, starting at the root "/" when no parent StreamFile is injected. After all
 * entries are added, it marks the parent's children as loaded and posts an event carrying the
 * viewer id, the connection name and the listed path, so the requesting viewer can refresh. An
 * IOException while listing ends the job with an ERROR status and posts no event. Jobs of this
 * class count as one family per connection name.
 */
package synetia.ui.util;

import com.ibm.as400.access.IFSFile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.ui.Constants;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.debug.Option;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Class to load the stream files of a directory from the remote system to the
 * local workspace.
 * 
 */
public class DirectoryLoader extends Job {
	
	private Debug logger = Debug.getInstance();
	
	@Inject
	private IEventBroker eventBroker;
	@Inject
	private IWorkspaceStore workspaceStore;
	@Inject
	private IConnection connection;
	/**
	 * Optional: when no parent is injected, the root directory is listed.
	 */
	@Inject @Optional 
	private StreamFile parentFile;
	/**
	 * Posted back as viewerId so that listeners can tell which viewer asked for the load.
	 */
	@Inject @Named("synetia.ui.source.id")
	private Long sourceId;
	
	public DirectoryLoader() {
		super(Messages.ui_dirloader_job_title);
		setPriority(Job.SHORT);
	}
	
	@Override
	public IStatus run(IProgressMonitor monitor) {
		logger.traceEntry(Option.loading, monitor);
		IStatus status = doRun(monitor);
		logger.traceExit(Option.loading, status);
		return status;
	}

	private IStatus doRun(IProgressMonitor pMonitor) {
		try {
			String parentFilePath = 
					(parentFile == null) ? "/" : parentFile.getPath();
			IFSFile directory = 
					new IFSFile(connection.getSystem(), parentFilePath);
			// Each entry may be a file or a folder; folders are kept as StreamFile entries flagged
			// as folders, and their own content is not listed here.
			IFSFile[] files = directory.listFiles();
			for (IFSFile streamFile : files) {
				boolean isFolder = streamFile.isDirectory();
				IResource streamFileResource = 
						WorkspaceUtil.buildStreamFileResource(connection, streamFile.getAbsolutePath(), isFolder);
				StreamFile f = new StreamFile(connection, streamFileResource, 
						IRemoteObject.Type.streamfile, isFolder);
				// Entries are added without removing ones stored by an earlier load of the same
				// directory.
				workspaceStore.add(f);
			}
			if(parentFile != null) {
				// Set only after every entry was added, so a listing that fails part way leaves
				// the parent marked as not loaded.
				parentFile.setChildrenLoaded(true);
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("viewerId", sourceId);
			map.put("connection", connection.getName());
			map.put("path", parentFilePath);
			eventBroker.post("synetia/ui/loader/files/loaded", map);
		} catch (IOException ioe) {
			// For the root directory there is no parent, so the message shows null as the path.
			logger.error(MessageFormat.format("Could not load files for directory {0}. Error: {1}",
					(parentFile != null ? parentFile.getPath() : null),
					ioe.getMessage()), ioe);
			return new Status(IStatus.ERROR, Constants.PLUGIN_ID, String.format(
					Messages.ui_dirloader_job_error, (parentFile != null ? parentFile.getName() : null)), ioe);
		}
		return Status.OK_STATUS;
	}

	@Override
	public boolean belongsTo(Object family) {
		// The job manager compares this with the family passed to join or cancel, so passing a
		// connection name selects every loader job of that connection.
		return connection.getName().equals(family);
	}
	
}
