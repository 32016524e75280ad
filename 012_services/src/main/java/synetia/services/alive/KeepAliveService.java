/*
 * Keeps one background ping worker per connection: every event received replaces that connection's
 * worker with a fresh one and stops the old worker first. The connection comes from the event's
 * "org.eclipse.e4.data" property, and the map of workers is the only state.
 */
package synetia.services.alive;

import java.util.HashMap;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.services.debug.Option;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class KeepAliveService implements EventHandler {

	private Debug logger = Debug.getInstance();
	private Map<IConnection, KeepAliveWorker> workers = new HashMap<>();

	public void activate(BundleContext context) {
		
		logger.info(Option.conn, "Activating keep alive service");
	}
	
	@Override
	public void handleEvent(Event event) {

		IConnection connection = (IConnection) event.getProperty("org.eclipse.e4.data");
		
		KeepAliveWorker oldWorker = workers.remove(connection);
		if (oldWorker != null) oldWorker.stop();		
		
		KeepAliveWorker worker = new KeepAliveWorker(connection);		
		workers.put(connection, worker);
	}
}
