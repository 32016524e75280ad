package synetia.services.lock;

import java.util.Objects;

import synetia.common.model.IConnection;
import synetia.services.api.ILock;

/**
 * Locks are equal when connection and path match and they are the same concrete class, so a member
 * lock never equals an object lock on the same path.
 */
public abstract class AbstractLock implements ILock {

	private final IConnection connection;
	private final String path;

	/**
	 * Constructor.
	 *
	 * @param connection The {@link IConnection} to use.
	 * @param path The IFS path of the resource.
	 */
	public AbstractLock(IConnection connection, String path) {
		this.connection = connection;
		this.path = path;
	}

	/**
	 * The {@link IConnection} to use for locking/unlocking.
	 *
	 * @return the connection
	 */
	public IConnection getConnection() {
		return connection;
	}

	/**
	 * The IFS path that has been locked.
	 *
	 * @return the resourcePath
	 */
	public String getResourcePath() {
		return path;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, keeping the hash consistent for use in lists and maps.
		return Objects.hash(connection, path);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractLock other = (AbstractLock) obj;
		if (Objects.equals(connection, other.connection) 
				&& Objects.equals(path, other.path))
			return true;
		return false;
	}

}
