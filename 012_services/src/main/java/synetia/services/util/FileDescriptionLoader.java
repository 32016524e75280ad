/*
 * A background job that reads the record formats of one AS/400 file over a connection, stores them
 * in a FileDescription registered with the file description service, and announces it on the event
 * broker. Its collaborators are injected fields, and the constructor receives the connection, path
 * and input URI. run checks that the connection is open and the object exists. It then resolves a
 * *LIBL qualifier to a real library, reads the formats, and sends "synetia/filedesc/loaded". Every
 * failure path returns CANCEL_STATUS rather than an error status.
 */
package synetia.services.util;

import com.ibm.as400.access.AS400FileRecordDescription;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectList;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.RecordFormat;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.services.api.IFileDescriptionService;
import synetia.services.files.FileDescription;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.log.LogService;

/**
 * Tasks that are loading file description from backend, that is record format from AS/400.
 * The list of record formats is stored in a FileDescription and passed to the after-loading event.
 */
public class FileDescriptionLoader extends Job {
	
	@Inject private IFileDescriptionService service;
	@Inject private IEventBroker eventBroker;
	@Inject private LogService logger;
	@Inject private IConnectionUtilities connUtilFacade;

	private final IConnection connection;
	private final String ifsPath;
	private String inputUri;

	@Inject
	public FileDescriptionLoader(IConnection connection, @Named("path") String ifsPath, @Named("inputUri") String inputUri) {
		// The job name shown in progress views includes the path.
		super("Loading file description from " + ifsPath);
		this.connection = connection;
		this.ifsPath = ifsPath;
		this.inputUri = inputUri;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		logger.log(LogService.LOG_DEBUG, "Starting loading of file description for " + ifsPath);
		
		// Checked first because the existence check and the format read both need an open
		// connection.
		if (!connection.isConnected()) {
			logger.log(LogService.LOG_ERROR, "Could not load file description for " + this.ifsPath  + ". Connection not open.");
			return Status.CANCEL_STATUS;
		}
		
		// A missing object cancels the job without writing a log entry.
		if (!connUtilFacade.doesObjectExist(connection, this.ifsPath)) {
			return Status.CANCEL_STATUS;
		}
		
		try {
			// The resolved path is used only for reading the formats. The FileDescription and the
			// event keep the original path, so listeners see the path they asked for.
			String resolvedPath = resolveIfsPath(connection, this.ifsPath);
			AS400FileRecordDescription fd = new AS400FileRecordDescription(connection.getSystem(), resolvedPath);
			RecordFormat[] recordFormats = fd.retrieveRecordFormat();
			FileDescription fileDescription = new FileDescription(connection, this.ifsPath);
			fileDescription.addRecordFormats(recordFormats);
			service.addFileDescription(fileDescription);
			
			//Push file description event on event broker
			Dictionary<String, Object> properties = createEventData(fileDescription);
			// send delivers synchronously, so handlers run on this job's thread before OK_STATUS
			// is returned.
			eventBroker.send("synetia/filedesc/loaded", properties);
			return Status.OK_STATUS;
		} catch (Exception e) {
			logger.log(LogService.LOG_ERROR, "Could not retrieve record formats for " + this.ifsPath + ".", e);
			return Status.CANCEL_STATUS;
		}
	}
	
	private String resolveIfsPath(IConnection connection, String ifsPath) throws Exception {
		QSYSObjectPathName path = new QSYSObjectPathName(ifsPath);
		// Only a *LIBL qualifier is resolved. QSYSObjectPathName gives the type without an
		// asterisk, so a FILE object is searched as "*FILE".
		if (path.getLibraryName().equalsIgnoreCase("*libl")) {
			ObjectList list = new ObjectList(connection.getSystem(), 
							"*LIBL", 
							path.getObjectName(), 
							"*" + path.getObjectType());
			// load queries the system and the first listed object wins. If nothing is found, the
			// unresolved path is returned unchanged.
			list.load();
			Enumeration enumeration = list.getObjects();
			if (enumeration.hasMoreElements()) {
				ObjectDescription desc = (ObjectDescription)enumeration.nextElement();
				return desc.getPath();
			}
		}
		return ifsPath;
	}
	
	private Dictionary<String, Object> createEventData(FileDescription fileDesc) {
		Dictionary<String, Object> properties = new Hashtable<String, Object>();
		// DATA carries the description itself; the other keys let handlers match the event to
		// their editor.
		properties.put(IEventBroker.DATA, fileDesc);
		properties.put("connection", this.connection);
		properties.put("path", this.ifsPath);
		properties.put("inputUri", this.inputUri);
		return properties;
	}
}
