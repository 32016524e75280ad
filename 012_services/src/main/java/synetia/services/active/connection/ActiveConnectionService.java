/*
 * Tracks which open connections were used most recently and reports changes over the OSGi event
 * bus. Connection events arrive through handleEvent, which reads the connection from the
 * "org.eclipse.e4.data" property and either pushes it on a stack or removes it, so the top of the
 * stack is the last used connection. Adding always posts LAST_USED_CONNECTION_CHANGED through the
 * bound EventAdmin; removing posts only when the top was removed. bindEventService must therefore
 * have run before events arrive. getActiveConnections instead asks the bound connection manager
 * and keeps only connected entries.
 */
package synetia.services.active.connection;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.Events;
import synetia.services.api.IActiveConnectionService;
import synetia.services.debug.Option;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class ActiveConnectionService implements IActiveConnectionService, EventHandler {

	private Debug logger = Debug.getInstance();
	private EventAdmin eventAdmin;
	private IConnectionManager connectionManager;
	/**
	 * The most recent connection is on top. Each connection appears at most once, because
	 * addUsedConnection removes an existing entry before pushing it.
	 */
	private Stack<IConnection> lastUsedConnectionStack = new Stack<>();
	
	public void activate(BundleContext context) {
		
		logger.info(Option.conn, "Activating active connections service");
	}
	
	void bindConnectionManager(IConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
	
	void unbindConnectionManager(IConnectionManager connectionManager) {
		this.connectionManager = null;
	}
	
	@Override
	public IConnection getLastUsedActiveConnection() {
		
		return getCurrentActiveConnection();
	}

	private IConnection getCurrentActiveConnection () {
		
		// Null when no connection has been recorded yet.
		return lastUsedConnectionStack.isEmpty() ? null : lastUsedConnectionStack.peek();
	}
	
	void bindEventService(EventAdmin eventAdmin) {
		
		this.eventAdmin = eventAdmin;
	}
	
	void unbindEventService(EventAdmin eventAdmin) {
		
		this.eventAdmin = null;
	}
	
	@Override
	public List<IConnection> getActiveConnections() {

		List<IConnection> connections = new LinkedList<>();
		// Needs the connection manager bound; unbindConnectionManager sets the field to null.
		for (IConnection connection : connectionManager.list()) {
			if (connection.isConnected()) connections.add(connection);			
		}
		return connections;
	}

	@Override
	public void handleEvent(Event event) {

		IConnection connection = (IConnection) event.getProperty("org.eclipse.e4.data");
		
		// Events without a connection payload are ignored.
		if (connection == null) return;
		
		// Both the connected and used topics move the connection to the top, and disconnected
		// drops it; other topics do nothing.
		if ("synetia/connection/connected".equals(event.getTopic())) addUsedConnection(connection);
		else if ("synetia/connection/disconnected".equals(event.getTopic())) removeUsedConnection(connection);
		else if ("synetia/connection/used".equals(event.getTopic())) addUsedConnection(connection);
	}
	
	private void addUsedConnection(IConnection connection) {
		
		boolean changed = false;
		// Example: the stack [A, B] has B on top; using A again gives [B, A], so A becomes the
		// last used.
		if (lastUsedConnectionStack.contains(connection)) {
			// move to last
			lastUsedConnectionStack.remove(connection);
			lastUsedConnectionStack.push(connection);
			changed = true;
		}
		else {
			// add
			lastUsedConnectionStack.push(connection);
			changed = true;
		}
		
		if (changed) {
			// The event carries the connection that is now on top.
			postEvent(Events.LAST_USED_CONNECTION_CHANGED, connection);
			logger.debug(Option.conn, "Current active connection: " + connection.getName());

		}
	}
		
	private void removeUsedConnection(IConnection connection) {
				
		if (!lastUsedConnectionStack.isEmpty()) {
			IConnection top = lastUsedConnectionStack.peek();
			// Removed even when it is not on top, so the stack forgets it either way; the event
			// below fires only if the top changed.
			lastUsedConnectionStack.remove(connection); // remove always!
			
			// removed last, post event
			if (top.equals(connection)) {
				// Posts the connection now on top, or null when the stack became empty.
				postEvent(Events.LAST_USED_CONNECTION_CHANGED, getCurrentActiveConnection());
				logger.debug(Option.conn, "Current active connection: " + connection.getName());
			} 	
		}
	}	 

	private void postEvent(String topic, IConnection conn) {
		
		Map<String, Object> map = new HashMap<>();
		map.put("org.eclipse.e4.data", conn);
		Event event = new Event(topic, map);
		// postEvent delivers asynchronously. The payload sits under the same key that handleEvent
		// reads.
		eventAdmin.postEvent(event);		
	}
}
