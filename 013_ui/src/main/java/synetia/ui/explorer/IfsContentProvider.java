/*
 * Supplies a JFace tree of connections and IFS stream files, reading children from the workspace
 * store and starting a background DirectoryLoader when a connection root or a directory has not
 * been loaded yet. While a load is pending, getChildren returns an empty array, and hasChildren
 * still reports unloaded directories as expandable so the tree offers to open them. The connection
 * manager acts as the tree's root, getParent walks back from a file to its directory, its
 * connection and the manager, and /QSYS.LIB is hidden at root level.
 */
package synetia.ui.explorer;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionManager;
import synetia.ui.api.ConnectionRule;
import synetia.ui.util.DirectoryLoader;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for the IFS part of the file explorer view
 */
public class IfsContentProvider implements ITreeContentProvider {

	/**
	 * Shared empty result for any parent whose children are not yet known or that has none.
	 */
	private static final Object[] NO_ELEMENTS = new Object[] {};

	@Inject
	private IConnectionManager connectionManager;

	@Inject
	private IWorkspaceStore workspaceStore;

	@Inject
	private IEclipseContext eclipseContext;
	
	/**
	 * Passed on unchanged to each DirectoryLoader under the same name.
	 */
	@Inject @Named("synetia.ui.source.id")
	private Long sourceId;

	@Override
	public Object[] getChildren(Object parent) {
		if (parent instanceof IConnectionManager) {
			List<IConnection> connections = this.connectionManager.list();
			// Connections are ordered by name with String.compareTo, so the order is
			// case-sensitive, e.g. "Zeta" before "alpha".
			Collections.sort(connections, new Comparator<IConnection>() {
				@Override
				public int compare(IConnection c1, IConnection c2) {
					return c1.getName().compareTo(c2.getName());
				}
			});
			return connections.toArray(new IConnection[connections.size()]);
		} else if (parent instanceof IConnection) {
			// A disconnected connection yields no children and schedules no load; for a connected
			// one, a /dev entry in the store is taken as the sign that the root was already
			// loaded.
			if (((IConnection) parent).isConnected()) {
				// Root already loaded: return its children without /QSYS.LIB
				if (this.workspaceStore.get((IConnection) parent, "/dev") != null) {
					List<IRemoteObject> files = this.workspaceStore.getStreamFiles((IConnection) parent, "/");
					files = filter(files);
					return files.toArray(new IRemoteObject[files.size()]);
				} else {
					// Create additional context for the new child context
					IEclipseContext additionalContext = EclipseContextFactory.create();
					// The loader is bound to the expanded connection node.
					IConnection connection = (IConnection) parent;
					additionalContext.set(IConnection.class, connection);
					additionalContext.set("synetia.ui.source.id", sourceId);
					// The loader is built from the view's context plus these extra values, so it
					// receives the connection, the source id and, for directories, the StreamFile
					// through injection; each load job gets a ConnectionRule built from the
					// connection name before it is scheduled.
					DirectoryLoader loader = ContextInjectionFactory.make(DirectoryLoader.class, eclipseContext, additionalContext);
					loader.setRule(new ConnectionRule(connection.getName()));
					// The job runs in the background while this call still returns the empty array
					// below, so the loaded items appear only when the viewer asks for the children
					// again.
					loader.schedule();
				}
			}
		} else if (parent instanceof StreamFile) {
			StreamFile file = (StreamFile) parent;
			if (file.isDirectory()) {
				// Unlike the root, directory children are returned without the /QSYS.LIB filter.
				if (file.areChildrenLoaded()) {
					List<IRemoteObject> files = this.workspaceStore.getStreamFiles(
							file.getConnection(), file.getPath());
					return files.toArray(new IRemoteObject[files.size()]);
				} else {
					// Create additional context for the new child context
					IEclipseContext additionalContext = EclipseContextFactory.create();
					IConnection connection = file.getConnection();
					additionalContext.set(IConnection.class, connection);
					additionalContext.set(StreamFile.class, file);
					additionalContext.set("synetia.ui.source.id", sourceId);
					DirectoryLoader loader = ContextInjectionFactory.make(DirectoryLoader.class, eclipseContext, additionalContext);
					loader.setRule(new ConnectionRule(connection.getName()));
					loader.schedule();
				}
			}
		}
		return NO_ELEMENTS;

	}

	/**
	 * Removes /QSYS.LIB from the given files.
	 * 
	 * @param files all files loaded from given folder
	 * @return filtered files
	 */
	private List<IRemoteObject> filter(List<IRemoteObject> files) {
		List<IRemoteObject> filtered = new LinkedList<IRemoteObject>();
		for (IRemoteObject remoteObject : files) {
			// The comparison ignores case, so /qsys.lib is dropped as well.
			if (!remoteObject.getPath().equalsIgnoreCase("/QSYS.LIB")) {
				filtered.add(remoteObject);
			}
		}
		return filtered;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof IConnectionManager) {
			return null;
		} else if (element instanceof IConnection) {
			return this.connectionManager;
		} else if (element instanceof StreamFile) {
			StreamFile file = (StreamFile) element;
			// top-level entries belong directly to the connection
			if (StringUtils.countMatches(file.getPath(), "/") == 1) {
				return file.getConnection();
			}
			return workspaceStore.getParentFile(file);
		} else {
			return null;
		}
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof IConnection) {
			// A connection's children are not computed here, so hasChildren never starts a load
			// for it.
			return ((IConnection) element).isConnected();
		} else if (element instanceof StreamFile) {
			if (((StreamFile) element).isDirectory()) {
				StreamFile directory = (StreamFile) element;
				if (directory.areChildrenLoaded()) {
					// For a loaded directory getChildren schedules nothing, so this only checks
					// for actual entries.
					if (getChildren(element).length > 0) {
						return true;
					}
					return false;
				}
				// An unloaded directory always reports children, so the tree shows an expand
				// marker and expanding it starts the load.
				return true;
			}
			return false;
		}
		// Other elements, such as the connection manager, are answered by computing their
		// children.
		if (getChildren(element).length > 0) {
			return true;
		}
		return false;

	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The input is treated like any parent, so passing the connection manager yields the
		// sorted connections.
		return getChildren(inputElement);
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
