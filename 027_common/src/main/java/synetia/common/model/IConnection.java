package synetia.common.model;

import java.util.List;
import java.util.Set;

import com.ibm.as400.access.AS400;

/**
 * A named connection to an IBM i system and its settings. The connection manager keeps and
 * persists the settings; the sign-on lasts from {@link #connect(String)} to {@link #disconnect()}.
 */
public interface IConnection {

	public String getName();

	public String getSystemName();

	public void setSystemName(String pSystemName);

	/**
	 * The remote search puts this name into its result file name.
	 */
	public String getUsername();

	public void setUsername(String pUsername);

	public boolean isSecure();

	public void setSecure(boolean pSecure);

	/**
	 * Signs on with the user name and the given password and sets up the library list of the
	 * connection's jobs.
	 *
	 * @throws Exception if the sign-on fails
	 */
	public void connect(String pPassword) throws Exception;

	/**
	 * True from a successful connect until disconnect.
	 */
	public boolean isConnected();

	public void disconnect();

	/**
	 * @return true if the host still answers
	 */
	public boolean ping();

	/**
	 * @return the system object of the signed-on connection
	 */
	public AS400 getSystem();

	/**
	 * @return version, release and modification as number, e.g. 730 for V7R3M0; 0 if unknown
	 */
	public int getSystemVersion();

	/**
	 * Libraries shown in the explorer for this connection.
	 */
	public Set<String> getListedLibraries();

	/**
	 * Replaces the whole set; addListedLibrary and removeListedLibrary change one library.
	 */
	public void setListedLibraries(Set<String> pLibraries);

	public void addListedLibrary(String pLibrary);

	public void removeListedLibrary(String pLibrary);

	/**
	 * Libraries put into the user library list when connecting.
	 */
	public List<String> getCustomUserLibraries();

	/**
	 * Takes effect when connecting; setUserLibraryList changes the library list at once.
	 */
	public void setCustomUserLibraries(List<String> pLibraries);

	/**
	 * Changes the user library list of the connection's jobs now.
	 *
	 * @throws Exception if the host rejects the change
	 */
	public void setUserLibraryList(List<String> pLibraries) throws Exception;

	/**
	 * @return true if the custom libraries replace the user library list; false to add them
	 */
	public boolean isReplaceUserLibraryList();

	/**
	 * True replaces the user library list with the custom libraries; false adds them to it.
	 */
	public void setReplaceUserLibraryList(boolean pReplace);

	public boolean showLibraryList();

	public void setShowLibraryList(boolean pShow);

	public boolean showAllLibraries();

	public void setShowAllLibraries(boolean pShow);

	/**
	 * Job description whose initial library list the connection's jobs use.
	 */
	public String getJobDescription();

	public void setJobDescription(String pJobDescription);

	/**
	 * Library for compiled objects.
	 */
	public String getObjectLibrary();

	public void setObjectLibrary(String pLibrary);
}
