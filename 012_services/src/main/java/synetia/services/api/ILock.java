/*
 * Contract for a lock on a resource path over one connection; lock and unlock return the lock so
 * calls can be chained.
 */
package synetia.services.api;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;

public interface ILock {

	public String getResourcePath();
	
	public IConnection getConnection();
	
	public ILock lock(IConnectionUtilities connUtil) throws Exception;
	
	public ILock unlock(IConnectionUtilities connUtil) throws Exception;
}
