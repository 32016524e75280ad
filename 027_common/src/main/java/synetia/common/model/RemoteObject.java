package synetia.common.model;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/**
 * Base of all remote objects. Each has a local resource in the workspace at
 * "RemoteFileSystem/&lt;connection&gt;/&lt;path&gt;"; the path is taken from it. Two objects are
 * equal when they have the same connection name and path.
 */
public abstract class RemoteObject implements IRemoteObject {

	private final IConnection connection;
	private final IResource resource;
	private final String path;
	private final Type type;
	private Attribute attribute;
	private boolean childrenLoaded;
	private String rawCreationDate;
	private String rawChangeDate;

	protected RemoteObject(IConnection pConnection, IResource pResource, Type pType, Attribute pAttribute) {
		this.connection = pConnection;
		this.resource = pResource;
		this.type = pType;
		this.attribute = pAttribute;
		// full path is /RemoteFileSystem/<connection>/<path>
		IPath fullPath = pResource.getFullPath();
		// Drops the "RemoteFileSystem" and connection segments, e.g.
		// "/RemoteFileSystem/DEV/QSYS.LIB/MYLIB.LIB" gives "/QSYS.LIB/MYLIB.LIB". The connection
		// folder itself gives "/".
		this.path = fullPath.segmentCount() > 2 ? "/" + fullPath.removeFirstSegments(2).toString() : "/"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the type whose value is pValue (e.g. "*PGM"), or {@link Type#object} for types
	 *         without an own constant
	 */
	public static Type getTypeByValue(String pValue) {
		// The match ignores case. A null value matches nothing and gives Type.object.
		for (Type t : Type.values())
			if (t.abbr().equalsIgnoreCase(pValue))
				return t;
		return Type.object;
	}

	/**
	 * @return a single file name that is unique per connection and path
	 */
	public static String escapedPath(String pConnectionName, String pPath) {
		// Encoding turns "/" into "%2F", so the result is one file name. Name and path are joined
		// without a separator, e.g. "DEV" and "/QSYS.LIB" give "DEV%2FQSYS.LIB".
		return URLEncoder.encode(pConnectionName + pPath, StandardCharsets.UTF_8);
	}

	@Override
	public String escapedPath() {
		return escapedPath(connection.getName(), path);
	}

	@Override
	public IConnection getConnection() {
		return connection;
	}

	public IResource getResource() {
		return resource;
	}

	/**
	 * @return the name without the type extension, e.g. "MYLIB" for "MYLIB.LIB"
	 */
	@Override
	public String getName() {
		String name = resource.getName();
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot, or has none, whole.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public String getRealType() {
		// Default real type is the constant's abbreviation; QSYSObject overrides it with the
		// stored text.
		return type.abbr();
	}

	@Override
	public Attribute getAttribute() {
		return attribute;
	}

	@Override
	public void setAttribute(Attribute pAttribute) {
		this.attribute = pAttribute;
	}

	@Override
	public String getRealAttribute() {
		return attribute == null ? null : attribute.attr();
	}

	@Override
	public boolean areChildrenLoaded() {
		return childrenLoaded;
	}

	@Override
	public void setChildrenLoaded(boolean pLoaded) {
		this.childrenLoaded = pLoaded;
	}

	@Override
	public void setRawCreationDate(String pDate) {
		this.rawCreationDate = pDate;
	}

	@Override
	public void setRawChangeDate(String pDate) {
		this.rawChangeDate = pDate;
	}

	@Override
	public int hashCode() {
		// Must use the same fields as equals, connection name and path, so equal objects hash
		// alike.
		return (connection.getName() + path).hashCode();
	}

	@Override
	public boolean equals(Object pObject) {
		if (this == pObject)
			return true;
		// Any IRemoteObject with the same path and connection name is equal. Type, attribute and
		// subclass are not compared.
		if (!(pObject instanceof IRemoteObject))
			return false;
		IRemoteObject other = (IRemoteObject) pObject;
		return path.equals(other.getPath()) && connection.getName().equals(other.getConnection().getName());
	}

	@Override
	public String toString() {
		return connection.getName() + ":" + path; //$NON-NLS-1$
	}
}
