/*
 * Reads the attributes of the IFS stream file at the injected object's path on its connection's
 * system, collects them into a property map, saves that map in the injected properties store and
 * then announces the load with an event. The store builds this job through context injection with
 * the object in a local context, and either schedules it or calls run directly. Each attribute
 * passes through valueMapper before it is stored. Any exception from the reads becomes an ERROR
 * status instead of propagating.
 */
package synetia.services.properties;

import com.ibm.as400.access.IFSFile;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IRemoteObject;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Job to load the IFS description of the selected object
 */
public class StreamFilePropertiesLoader extends Job {

	@Inject
	private IEventBroker eventBroker;
	@Inject
	private IObjectPropertiesStore objectPropertiesStore;
	@Inject
	private IRemoteObject object;
	private MemberPropertyValueMapper valueMapper;

	public StreamFilePropertiesLoader() {
		super("Retrieving member description information");
		this.setPriority(Job.SHORT);
		this.valueMapper = new MemberPropertyValueMapper();
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {
		try {
			IFSFile ifs = new IFSFile(object.getConnection().getSystem(), object.getPath());
			// Drops attribute values this IFSFile may have cached, so the getters below fetch
			// current values from the server.
			ifs.clearCachedAttributes();
			Map<ObjectProperty, Object> map = new HashMap<>();
			map.put(ObjectProperty.ccsid, valueMapper.map(ObjectProperty.ccsid, ifs.getCCSID()));
			map.put(ObjectProperty.changedate,
					valueMapper.map(ObjectProperty.changedate, new Date(ifs.lastModified())));
			map.put(ObjectProperty.creationdate,
					valueMapper.map(ObjectProperty.creationdate, new Date(ifs.created())));
			map.put(ObjectProperty.lastuseddate,
					valueMapper.map(ObjectProperty.lastuseddate, new Date(ifs.lastAccessed())));
			map.put(ObjectProperty.filename, valueMapper.map(ObjectProperty.filename, ifs.getName()));
			map.put(ObjectProperty.freeSpace, valueMapper.map(ObjectProperty.freeSpace, ifs.getFreeSpace()));
			map.put(ObjectProperty.directory, valueMapper.map(ObjectProperty.directory, ifs.getParent()));
			map.put(ObjectProperty.name, valueMapper.map(ObjectProperty.name, ifs.getName()));
			// Builds the access string from R, W and X, one letter for each check that succeeds,
			// in that order; for example, readable and writable but not executable gives "RW", and
			// no access gives an empty string.
			map.put(ObjectProperty.access, valueMapper.map(ObjectProperty.access, (ifs.canRead() ? "R" : "")
					+ (ifs.canWrite() ? "W" : "") + (ifs.canExecute() ? "X" : "")));
			map.put(ObjectProperty.owner, valueMapper.map(ObjectProperty.owner, ifs.getOwnerName()));
			map.put(ObjectProperty.fileSystemType,
					valueMapper.map(ObjectProperty.fileSystemType, ifs.getFileSystemType()));

			// A null link target is stored as "*N". If either lookup throws, symbolicLink also
			// becomes "*N" and getASP is called again; if that call fails as well, the outer catch
			// returns ERROR.
			try {
				map.put(ObjectProperty.symbolicLink, valueMapper.map(ObjectProperty.symbolicLink,
						ifs.getPathPointedTo() == null ? "*N" : ifs.getPathPointedTo()));
				map.put(ObjectProperty.asp, valueMapper.map(ObjectProperty.asp, ifs.getASP()));
			} catch (Exception e) {
				map.put(ObjectProperty.symbolicLink, valueMapper.map(ObjectProperty.symbolicLink, "*N"));
				map.put(ObjectProperty.asp, valueMapper.map(ObjectProperty.asp, ifs.getASP()));

			}

			// The map has no rawchangedate key, so put compares changedate with the stored file.
			// It also has no rawcreationdate key, so put deletes and rewrites an existing file
			// even when the dates match.
			objectPropertiesStore.put(object, map);

			Map<String, Object> data = new HashMap<>();
			data.put(IEventBroker.DATA, object);
			data.put("connection", object.getConnection().getName());
			data.put("path", object.getPath());
			// Posted only after the map is stored, so listeners that read the store see the new
			// values; connection name and path let them match the object.
			eventBroker.post("synetia/ui/loader/description/loaded", data);
			return new Status(IStatus.OK, "synetia.services",
					"Finished loading IFS description of " + object.getName() + ".");
		} catch (Exception e) {
			return new Status(IStatus.ERROR, "synetia.services",
					"Error during loading IFS description of " + object.getName() + ".", e);
		}

	}
}
