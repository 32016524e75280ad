/*
 * Keeps the connections in memory keyed by name and writes the whole set to one XML file after
 * each change. activate finds the file and setStorage loads it, giving each loaded connection this
 * manager. After that, create, update, delete and setPreference save the file and then post events
 * through EventAdmin when one is bound. Connections call post and send back to announce connecting
 * and disconnecting. The map and the saving are guarded by this object's lock, while events are
 * posted outside it.
 */
package synetia.connection.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import com.thoughtworks.xstream.io.xml.StaxDriver;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.extra.xstream.XStream;
import synetia.i18n.Messages;

/**
 * Keeps the connections, sorted by name, and saves their settings as XML in the bundle's state
 * location of the workspace (connections.xml). Posts "synetia/connection/created", "changed" and
 * "deleted" with the connection as event data.
 */
public class ConnectionManager implements IConnectionManager {

	static final String FILE_NAME = "connections.xml"; //$NON-NLS-1$
	/**
	 * This is the key Eclipse 4's event broker uses for event data, so E4 handlers receive the
	 * connection as the event's data.
	 */
	private static final String DATA = "org.eclipse.e4.data"; //$NON-NLS-1$
	private static final String PROPERTY = "property"; //$NON-NLS-1$

	/**
	 * The TreeMap keeps the names in sorted, case-sensitive order, which gives list() its order.
	 */
	private final Map<String, Connection> connections = new TreeMap<String, Connection>();
	private final Debug logger = Debug.getInstance();
	private EventAdmin eventAdmin;
	private File storage;

	public void activate(BundleContext context) {
		File file;
		try {
			// getStateLocation throws when there is no instance location, and the catch then falls
			// back to the bundle's data file.
			file = Platform.getStateLocation(context.getBundle()).append(FILE_NAME).toFile();
		} catch (RuntimeException e) {
			// no instance location: keep the file in the bundle's data area
			file = context.getDataFile(FILE_NAME);
		}
		setStorage(file);
	}

	public void deactivate() {
		// Works on a copy of the values, since disconnecting posts events while the map may
		// change.
		for (Connection connection : new ArrayList<Connection>(connections.values()))
			connection.disconnect();
	}

	void bindEventAdmin(EventAdmin pEventAdmin) {
		this.eventAdmin = pEventAdmin;
	}

	void unbindEventAdmin(EventAdmin pEventAdmin) {
		this.eventAdmin = null;
	}

	/**
	 * Sets the file the connections are kept in and loads them from it.
	 */
	synchronized void setStorage(File pFile) {
		this.storage = pFile;
		// The map is cleared first, so a missing file leaves no connections. A read failure is
		// only logged and also leaves the map empty, because nothing is added until the whole list
		// has been parsed.
		connections.clear();
		if (!pFile.isFile())
			return;
		try (InputStream in = new FileInputStream(pFile)) {
			@SuppressWarnings("unchecked")
			List<Connection> loaded = (List<Connection>) createXStream().fromXML(in);
			for (Connection connection : loaded) {
				// The manager field is transient and not read back, so it must be set again before
				// the connection can post events.
				connection.setManager(this);
				connections.put(connection.getName(), connection);
			}
		} catch (Exception e) {
			logger.error(MessageFormat.format("Could not read the connections from {0}", pFile), e); //$NON-NLS-1$
		}
	}

	private XStream createXStream() {
		// StAX comes with the JDK; the default XPP driver finds no parser in the OSGi runtime
		XStream xstream = new XStream(new StaxDriver());
		// The bundle's class loader lets XStream resolve Connection inside the OSGi runtime.
		xstream.setClassLoader(ConnectionManager.class.getClassLoader());
		xstream.alias("connection", Connection.class); //$NON-NLS-1$
		return xstream;
	}

	private synchronized void save() {
		if (storage == null)
			return;
		// Creates the folder before the first save. Every save writes all connections, and a
		// failure is only logged, so the caller is not told.
		storage.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(storage)) {
			createXStream().toXML(new ArrayList<Connection>(connections.values()), out);
		} catch (Exception e) {
			logger.error(Messages.connmgr_persist_error, e);
		}
	}

	@Override
	public IConnection create(String pName, String pSystemName, boolean pSecure) throws Exception {
		Connection connection;
		// The check and the insert share one lock, so two creates with the same name cannot both
		// succeed; the event is posted after the lock is released.
		synchronized (this) {
			if (connections.containsKey(pName))
				throw new Exception(MessageFormat.format(Messages.connmgr_unique_conn, pName));
			connection = new Connection(pName, pSystemName, pSecure);
			connection.setManager(this);
			connections.put(pName, connection);
			save();
		}
		post("synetia/connection/created", connection); //$NON-NLS-1$
		return connection;
	}

	@Override
	public synchronized IConnection get(String pName) {
		return pName == null ? null : connections.get(pName);
	}

	@Override
	public synchronized List<IConnection> list() {
		return new ArrayList<IConnection>(connections.values());
	}

	/**
	 * The changed event carries the property "showAllLibraries" when that setting changed.
	 */
	@Override
	public void update(IConnection pConnection) {
		// All connections are saved, not only this one. The property is added only when the
		// instance is a Connection whose showAllLibraries changed since the last update.
		save();
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(DATA, pConnection);
		if (pConnection instanceof Connection && ((Connection) pConnection).takeShowAllLibrariesChanged())
			properties.put(PROPERTY, Connection.SHOW_ALL_LIBRARIES);
		if (eventAdmin != null)
			eventAdmin.postEvent(new Event("synetia/connection/changed", properties)); //$NON-NLS-1$
	}

	@Override
	public void delete(String pName) {
		Connection connection;
		synchronized (this) {
			connection = connections.remove(pName);
			if (connection == null)
				return;
			save();
		}
		post("synetia/connection/deleted", connection); //$NON-NLS-1$
	}

	@Override
	public String getPreference(IConnection pConnection, String pKey, String pDefault) {
		// The stored instance is looked up by name, so any IConnection with the same name works;
		// an unknown name or a missing key gives pDefault.
		Connection connection = connections.get(pConnection.getName());
		String value = connection == null ? null : connection.getPreferences().get(pKey);
		return value == null ? pDefault : value;
	}

	@Override
	public void setPreference(IConnection pConnection, String pKey, String pValue) {
		// Preferences of a name the manager does not hold are silently dropped.
		Connection connection = connections.get(pConnection.getName());
		if (connection == null)
			return;
		if (pValue == null)
			connection.getPreferences().remove(pKey);
		else
			connection.getPreferences().put(pKey, pValue);
		save();
	}

	/**
	 * post returns at once and the handlers run later; send waits for them. Without a bound
	 * EventAdmin, both drop the event.
	 */
	void post(String pTopic, IConnection pConnection) {
		if (eventAdmin != null)
			eventAdmin.postEvent(new Event(pTopic, Collections.singletonMap(DATA, pConnection)));
	}

	void send(String pTopic, IConnection pConnection) {
		if (eventAdmin != null)
			eventAdmin.sendEvent(new Event(pTopic, Collections.singletonMap(DATA, pConnection)));
	}
}
