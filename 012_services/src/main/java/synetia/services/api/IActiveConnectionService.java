/*
 * Service view of which connections are open and which one was used last.
 */
package synetia.services.api;

import java.util.List;

import synetia.common.model.IConnection;

public interface IActiveConnectionService {

	public IConnection getLastUsedActiveConnection();
	
	public List<IConnection> getActiveConnections();
}
