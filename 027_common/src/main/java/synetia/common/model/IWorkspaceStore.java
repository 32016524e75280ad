/*
 * Declares the store's operations in three groups: clearing and looking up a connection's objects
 * by path, adding and removing single objects, and moving from an object or path to its library,
 * containing file, members, objects, stream files and path elements. Every lookup except the
 * object-based ones takes the connection first, because paths repeat across connections.
 */
package synetia.common.model;

import java.util.List;

import org.eclipse.core.resources.IWorkspace;

/**
 * Cache of the remote objects per connection, with their local resources in the workspace.
 */
public interface IWorkspaceStore {

	public void clear(IConnection connection);

	public IRemoteObject get(IConnection connection, String path);

	public void add(IRemoteObject object);

	public void remove(IRemoteObject object);

	public List<IRemoteObject> getLibraries(IConnection connection);

	public IRemoteObject addLibrary(IConnection connection, String libraryName);

	public void addLibraries(IConnection connection, List<String> libraries);

	/**
	 * Two ways to reach a library: from any object below it, or from a connection plus a library
	 * name such as the one SourceMember.getLibrary yields.
	 */
	public IRemoteObject getLibrary(IRemoteObject object);

	public IRemoteObject getLibrary(IConnection connection, String libraryName);

	public List<IRemoteObject> getObjects(IRemoteObject library);

	public List<IRemoteObject> getMembers(IRemoteObject file);

	/**
	 * Takes the member itself, not its path, and returns the typed SourceFile rather than a plain
	 * IRemoteObject.
	 */
	public SourceFile getSourceFile(IConnection connection, SourceMember member);

	public List<IRemoteObject> getStreamFiles(IConnection connection, String path);

	public List<IRemoteObject> getStreamFilesRecursively(IConnection connection, String path);

	public IRemoteObject getParentFile(IRemoteObject file);

	public List<IRemoteObject> getPathElements(IConnection connection, String path);

	public IWorkspace getWorkspace();

	public void setWorkspace(IWorkspace workspace);
}
