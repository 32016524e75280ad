/*
 * Keeps remote objects in one sorted map keyed by connection name, a colon and the object path,
 * and mirrors connections and libraries as folders of the workspace project "RemoteFileSystem".
 * Because the keys sort by path, range views over a key prefix give the children of a library,
 * source file or stream-file folder without scanning separate maps. OSGi events drive the cache
 * and the folders: connection topics create or delete connection folders, and object topics add or
 * remove entries. The workspace is held in a static field, so every instance shares it; it is set
 * through setWorkspace or looked up lazily on first use.
 */
package synetia.ui.workspace;

import com.ibm.as400.access.QSYSObjectPathName;
import com.calnemex.common.util.ServiceUtils;

import java.beans.PropertyVetoException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.QSYSObject;
import synetia.common.model.SourceFile;
import synetia.common.model.SourceMember;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.debug.Option;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Caches remote objects per connection and maintains their local folders in the workspace.
 *
 */
public class WorkspaceStore implements EventHandler, IWorkspaceStore {

	private static final String LIBRARY = "library";
	private static final String SHOW_ALL_LIBRARIES = "showAllLibraries";
	private static final String PROPERTY = "property";
	private static final String LIB_TYPE = "*LIB";
	private static final String QSYS_LIB = "/QSYS.LIB";
	private static final String MBR_EXT = ".MBR";
	private static final String LIB_EXT = ".LIB";
	private static final String EMPTY = "";
	private static final String SLASH = "/";
	private static final String SEPARATOR = ":";

	/**
	 * Upper bound for prefix ranges: subMap(key, key + TREEMAP_END) selects the keys that extend
	 * key, because almost any continuation sorts below this highest char.
	 */
	private final String TREEMAP_END = "\uffff";

	/**
	 * Iterating a view of a synchronized map needs a manual lock on the map itself, which is why
	 * the range queries below run inside synchronized (store).
	 */
	private SortedMap<String, IRemoteObject> store = Collections.synchronizedSortedMap(new TreeMap<String, IRemoteObject>());
	private Debug logger = Debug.getInstance();
	private static IWorkspace workspace;

	public void activate(BundleContext context) {
		logger.info(Option.loading, "Activating workspace store service");
	}

	/**
	 * The separator keeps connections apart, e.g. connection "DEV" and path "/home" give
	 * "DEV:/home", which "DEVX:/home" does not start with.
	 */
	private String composeKey(IConnection connection, String path) {
		return connection.getName() + SEPARATOR + path;
	}

	public void clear() {
		store.clear();
	}

	@Override
	public void clear(IConnection connection) {
		// An empty path turns the key into the prefix "name:", which every entry of that
		// connection starts with.
		String connectionKey = composeKey(connection, EMPTY);
		// Removing while iterating the live key set would fail, so the keys are copied first.
		Set<String> keys = new HashSet<String>(store.keySet());
		for (String key : keys)
			if (key.startsWith(connectionKey))
				store.remove(key);
	}

	public boolean contains(IRemoteObject obj) {
		return store.containsKey(composeKey(obj.getConnection(), obj.getPath()));
	}

	@Override
	public IRemoteObject get(IConnection connection, String path) {
		return store.get(composeKey(connection, path));
	}

	@Override
	public List<IRemoteObject> getObjects(IRemoteObject library) {
		List<IRemoteObject> objects = new ArrayList<IRemoteObject>(20);
		String key = composeKey(library.getConnection(), library.getPath());
		// getObjects keeps everything under the library except keys ending in .LIB or .MBR. So
		// "/QSYS.LIB/L.LIB/QRPGSRC.FILE" is kept, while the library itself and
		// "…/QRPGSRC.FILE/X.MBR" are dropped.
		synchronized (store) {
			SortedMap<String, IRemoteObject> subMap = store.subMap(key, key + TREEMAP_END);
			for (Map.Entry<String, IRemoteObject> entry : subMap.entrySet())
				if (!entry.getKey().endsWith(LIB_EXT) && !entry.getKey().endsWith(MBR_EXT))
					objects.add(entry.getValue());
			return objects;
		}
	}

	@Override
	public void add(IRemoteObject obj) {
		store.put(composeKey(obj.getConnection(), obj.getPath()), obj);
	}

	@Override
	public void remove(IRemoteObject obj) {
		String key = composeKey(obj.getConnection(), obj.getPath());
		// Libraries and files own child entries whose keys extend their own, so those are pruned
		// with the parent; any other type removes only its exact key.
		if (obj.getType() == IRemoteObject.Type.library || obj.getType() == IRemoteObject.Type.file) {
			for (String k : new LinkedList<String>(store.keySet()))
				if (k.startsWith(key))
					store.remove(k);
		} else
			store.remove(key);
	}

	@Override
	public List<IRemoteObject> getLibraries(IConnection connection) {
		List<IRemoteObject> libraries = new LinkedList<IRemoteObject>();
		// getLibraries scans the whole connection range and filters by type, not by the .LIB
		// suffix.
		String key = connection.getName() + SEPARATOR;
		synchronized (store) {
			SortedMap<String, IRemoteObject> subMap = store.subMap(key, key + TREEMAP_END);
			for (Map.Entry<String, IRemoteObject> entry : subMap.entrySet())
				if (entry.getValue().getType() == IRemoteObject.Type.library)
					libraries.add(entry.getValue());
			return libraries;
		}
	}

	@Override
	public IRemoteObject addLibrary(IConnection connection, String libraryName) {
		// A null or blank name fails the assertion before any lookup or folder work is done.
		Assert.isTrue(libraryName != null && !libraryName.trim().isEmpty(), "Invalid library name passed " + libraryName);
		// The lookup upper-cases the name, so "mylib" finds "/QSYS.LIB/MYLIB.LIB". The folder and
		// object below are created from the name exactly as passed.
		IRemoteObject result = get(connection, MessageFormat.format("{0}/{1}{2}", //$NON-NLS-1$
				QSYS_LIB, libraryName.toUpperCase(), LIB_EXT));
		if (result != null)
			return result;
		IFolder libraryFolder = createLibraryFolder(connection, libraryName);
		IRemoteObject library = QSYSObject.create(connection, libraryFolder, IRemoteObject.Type.library, LIB_TYPE, null, EMPTY);
		this.add(library);
		return library;
	}

	@Override
	public void addLibraries(IConnection connection, List<String> libraries) {
		IFolder qsysFolder = WorkspaceUtil.getQsys(connection);
		// If reading the members fails, the backup stays empty and the cleanup loop below deletes
		// nothing.
		IResource[] localLibsBackup = new IResource[] {};
		try {
			// The existing library folders are captured before the loop below creates new ones, so
			// the cleanup only sees folders that were present beforehand.
			localLibsBackup = qsysFolder.members();
		} catch (CoreException e) {
			logger.error(e.getMessage(), e);
		}

		for (String libraryName : libraries) {
			IFolder libraryFolder = createLibraryFolder(connection, libraryName);
			IRemoteObject library = QSYSObject.create(connection, libraryFolder, IRemoteObject.Type.library, LIB_TYPE, null, EMPTY);
			this.add(library);
		}

		// A folder such as "MYLIB.LIB" has base name "MYLIB" and is kept only if that exact,
		// case-sensitive name is in the list; otherwise its folder is deleted and its cache entry
		// removed.
		for (IResource localLibrary : localLibsBackup)
			if (!libraries.contains(FilenameUtils.getBaseName(localLibrary.getName()))) {
				try {
					// A blank base name is logged with a stack trace instead of being deleted.
					if (FilenameUtils.getBaseName(localLibrary.getName()).isBlank()) {
						logger.error("Local library name is blanks??? " + localLibrary, new RuntimeException("debug stack trace"));
					} else {
						localLibrary.delete(true, null);
						QSYSObjectPathName objPathName = new QSYSObjectPathName();
						try {
							objPathName.setLibraryName(FilenameUtils.getBaseName(localLibrary.getName()));
						} catch (PropertyVetoException pve) {
							logger.error("Could not get library path from QSYSObjectPathName object.", pve);
						}
						this.store.remove(composeKey(connection, objPathName.getPath()));
					}
				} catch (CoreException e) {
					logger.error(MessageFormat.format("Could not delete obsolete local library folder {0}. Error: {1}", localLibrary.getName(),
							e.getMessage()), e);
				}
			}
	}

	/**
	 * @return the open project "RemoteFileSystem" that holds the local folders, created when missing
	 */
	private IProject getProject() {
		// On failure the error is logged and the handle is still returned, so callers may get a
		// project that does not exist or is closed.
		IProject project = getWorkspace().getRoot().getProject("RemoteFileSystem");
		try {
			if (!project.exists())
				project.create(null);
			if (!project.isOpen())
				project.open(null);
		} catch (CoreException e) {
			logger.error("The RemoteFileSystem project could not be created. Error: " + e.getMessage(), e);
		}
		return project;
	}

	/**
	 * Synchronized so that concurrent callers don't both try to create the same connection, QSYS
	 * or library folder.
	 */
	private synchronized IFolder createLibraryFolder(IConnection connection, String libraryName) {
		IProject project = getProject();
		IFolder connFolder = project.getFolder(connection.getName());
		if (!connFolder.exists()) {
			try {
				connFolder.create(false, true, null);
			} catch (CoreException ce) {
				logger.error(MessageFormat.format("Could not create folder {0} in local filesystem. Error: {1}", connection.getName(),
						ce.getMessage()), ce);
			}
		}
		IFolder qsysFolder = connFolder.getFolder(WorkspaceUtil.QSYS_LIBRARY);
		if (!qsysFolder.exists()) {
			try {
				qsysFolder.create(false, true, null);
			} catch (CoreException e) {
				logger.error(MessageFormat.format("Could not create QSYS.LIB folder for {0} in local filesystem. Error: {1}", //$NON-NLS-1$ //$NON-NLS-2$
						connection.getName(), e.getMessage()), e);
			}
		}
		// The library folder is named "<libraryName>.LIB", which is the form that addLibraries
		// strips back to a base name.
		IFolder libraryFolder = qsysFolder.getFolder(libraryName + ".LIB");
		try {
			// A depth-zero refresh brings the workspace in line with the disk for this one folder,
			// so exists() below sees a folder that is already on disk. A failure is only logged at
			// info level.
			libraryFolder.refreshLocal(IResource.DEPTH_ZERO, null);
		} catch (CoreException e1) {
			logger.info(Option.loading, // $NON-NLS-1$
					MessageFormat.format("Could not refresh folder {0}. It might not exist.", connection.getName(), e1.getMessage()), e1);
		}
		// New folders trigger a workspace save; an existing folder is returned as found.
		if (!libraryFolder.exists())
			try {
				libraryFolder.create(false, true, null);
				getWorkspace().save(false, null);
			} catch (CoreException e) {
				logger.error("Could not create the libraries in the local filesystem. Error: " + e.getMessage(), e);
			}
		return libraryFolder;
	}

	/**
	 * createConnectionFolder always starts from an empty folder: any existing connection folder,
	 * with its library folders, is deleted and rebuilt with only the QSYS subfolder.
	 */
	private void createConnectionFolder(IConnection connection) {
		IProject root = getProject();
		IFolder folder = root.getFolder(connection.getName());
		try {
			if (folder.exists())
				folder.delete(true, null);
			folder.create(IResource.NONE, true, null);
			IFolder qsysFolder = folder.getFolder(WorkspaceUtil.QSYS_LIBRARY);
			qsysFolder.create(IResource.NONE, true, null);
			// getProject has already filled the static workspace field through getWorkspace, which
			// is why the field is used directly here.
			workspace.save(true, null);
		} catch (CoreException e) {
			logger.error("The folder for the connection in the RemoteFileSystem project could not be created. Error: " + e.getMessage(), e);
		}
	}

	private void deleteConnectionFolder(IConnection connection) {
		// Unlike getProject, this lookup neither creates nor opens the project; a missing folder
		// is simply skipped.
		IProject root = getWorkspace().getRoot().getProject("RemoteFileSystem");
		IFolder folder = root.getFolder(connection.getName());
		if (folder.exists()) {
			try {
				folder.delete(true, null);
			} catch (CoreException e) {
				logger.error("The folder for the connection in the RemoteFileSystem project could not be deleted. Error: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void handleEvent(Event event) {
		if (event.getTopic().equals("synetia/connection/created")) {
			createConnectionFolder((IConnection) event.getProperty("org.eclipse.e4.data"));
		} else if (event.getTopic().equals("synetia/connection/deleted")) {
			deleteConnectionFolder((IConnection) event.getProperty("org.eclipse.e4.data"));
		} else if (event.getTopic().equals("synetia/connection/listed/removed")) {
			IRemoteObject library = (IRemoteObject) event.getProperty(LIBRARY);
			remove(library);
		} else if (event.getTopic().equals("synetia/connection/changed")) {
			IConnection connection = (IConnection) event.getProperty("org.eclipse.e4.data");
			// When the event has no property value, nothing is done. Any property other than
			// showAllLibraries, or showAllLibraries still switched on, returns early.
			if (event.getProperty(PROPERTY) != null) {
				String changedProperty = event.getProperty(PROPERTY).toString();
				if (SHOW_ALL_LIBRARIES.equals(changedProperty) && !connection.showAllLibraries()) {
					// remove all libraries of this connection from the store
					List<IRemoteObject> libraries = getLibraries(connection);
					for (IRemoteObject library : libraries) {
						// Each library removal also prunes its files and members, because remove()
						// clears every key under a library.
						remove(library);
					}
				} else {
					return;
				}
			}
		} else if (event.getTopic().equals("synetia/object/deleted")) {
			IRemoteObject object = (IRemoteObject) event.getProperty("org.eclipse.e4.data");
			remove(object);
		} else if (event.getTopic().equals("synetia/object/created")) {
			IRemoteObject object = (IRemoteObject) event.getProperty("org.eclipse.e4.data");
			add(object);
		}
	}

	@Override
	public IWorkspace getWorkspace() {
		return getCreateWorkspace();
	}

	@Override
	public void setWorkspace(IWorkspace workspace) {
		WorkspaceStore.workspace = workspace;
	}

	@Override
	public IRemoteObject getLibrary(IRemoteObject object) {
		if (object.getType() == IRemoteObject.Type.library)
			return object;
		// A member sits two levels below its library, so two segments are stripped. For example,
		// "/QSYS.LIB/L.LIB/F.FILE/M.MBR" becomes "/QSYS.LIB/L.LIB"; any other object loses one
		// segment.
		if (object instanceof SourceMember) {
			String path = object.getPath();
			path = path.substring(0, path.lastIndexOf(SLASH));
			path = path.substring(0, path.lastIndexOf(SLASH));
			return get(object.getConnection(), path);
		} else {
			String path = object.getPath();
			path = path.substring(0, path.lastIndexOf(SLASH));
			return get(object.getConnection(), path);
		}
	}

	@Override
	public List<IRemoteObject> getMembers(IRemoteObject file) {
		List<IRemoteObject> members = new ArrayList<IRemoteObject>(20);
		String key = composeKey(file.getConnection(), file.getPath());
		synchronized (store) {
			SortedMap<String, IRemoteObject> subMap = store.subMap(key, key + TREEMAP_END);
			for (Map.Entry<String, IRemoteObject> entry : subMap.entrySet())
				if (entry.getKey().endsWith(MBR_EXT))
					members.add(entry.getValue());
			return members;
		}
	}

	@Override
	public IRemoteObject getLibrary(IConnection conn, String libraryName) {
		// No upper-casing is applied here, unlike addLibrary, so the name must match the stored
		// case.
		return get(conn, MessageFormat.format("{0}/{1}{2}", QSYS_LIB, libraryName, LIB_EXT));
	}

	@Override
	public SourceFile getSourceFile(IConnection connection, SourceMember member) {
		String path = member.getPath();
		path = path.substring(0, path.lastIndexOf(SLASH));
		return (SourceFile) get(connection, path);
	}

	@Override
	public List<IRemoteObject> getStreamFiles(IConnection connection, String path) {
		List<IRemoteObject> files = new ArrayList<IRemoteObject>(10);
		String key = composeKey(connection, path);
		// The root "/" already ends in a slash; other paths get one so that "/home" doesn't match
		// "/homework".
		if (!path.equals(SLASH))
			key += SLASH;
		synchronized (store) {
			SortedMap<String, IRemoteObject> subMap = store.subMap(key, key + TREEMAP_END);
			for (Map.Entry<String, IRemoteObject> entry : subMap.entrySet())
				if (entry.getKey().indexOf(SLASH, key.length()) == -1)
					files.add(entry.getValue());
			return files;
		}
	}

	@Override
	public List<IRemoteObject> getStreamFilesRecursively(IConnection connection, String path) {
		List<IRemoteObject> files = new ArrayList<IRemoteObject>(10);
		String key = composeKey(connection, path);
		if (!path.equals(SLASH))
			key += SLASH;
		// getStreamFilesRecursively uses the same range as getStreamFiles but without the slash
		// filter, so every descendant at any depth is returned.
		synchronized (store) {
			SortedMap<String, IRemoteObject> subMap = store.subMap(key, key + TREEMAP_END);
			for (Map.Entry<String, IRemoteObject> entry : subMap.entrySet())
				files.add(entry.getValue());
			return files;
		}
	}

	@Override
	public IRemoteObject getParentFile(IRemoteObject file) {
		String path = file.getPath();
		// getParentFile drops the last segment, e.g. "/home/a.txt" becomes "/home"; a top-level
		// "/home" yields the empty path.
		String s = path.substring(0, path.lastIndexOf(SLASH));
		return get(file.getConnection(), s);
	}

	@Override
	public List<IRemoteObject> getPathElements(IConnection connection, String path) {
		List<IRemoteObject> pathElements = new ArrayList<IRemoteObject>();
		IRemoteObject remoteObject = get(connection, path);
		if (remoteObject == null)
			return pathElements;
		pathElements.add(remoteObject);
		// Ancestors are inserted at the front, so the list runs from the topmost cached ancestor
		// down to the object. The loop stops at the first parent path with no entry.
		while ((remoteObject = getParentFile(remoteObject)) != null)
			pathElements.add(0, remoteObject);
		return pathElements;
	}

	/**
	 * The workspace is resolved lazily on first use. Once a value is set, through this lookup or
	 * setWorkspace, it is reused by every instance.
	 */
	private static IWorkspace getCreateWorkspace() {
		if (workspace == null)
			workspace = ServiceUtils.getOSGiService(WorkspaceUtil.class, IWorkspace.class);
		return workspace;
	}

}
