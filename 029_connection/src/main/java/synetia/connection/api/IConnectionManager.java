package synetia.connection.api;

import java.util.List;

import synetia.common.model.IConnection;

/**
 * Keeps the connections and their settings across sessions.
 */
public interface IConnectionManager {

	/**
	 * Creates and keeps a new connection.
	 *
	 * @throws Exception if a connection of that name exists or it cannot be saved
	 */
	public IConnection create(String pName, String pSystemName, boolean pSecure) throws Exception;

	/**
	 * @return the connection of that name, or null
	 */
	public IConnection get(String pName);

	/**
	 * @return all connections, sorted by name
	 */
	public List<IConnection> list();

	/**
	 * Saves the changed settings of a connection.
	 */
	public void update(IConnection pConnection);

	/**
	 * Removes the connection of that name.
	 */
	public void delete(String pName);

	/**
	 * @return a setting kept for the connection, or pDefault
	 */
	public String getPreference(IConnection pConnection, String pKey, String pDefault);

	/**
	 * Keeps a setting for the connection; null removes it.
	 */
	public void setPreference(IConnection pConnection, String pKey, String pValue);
}
