/*
 * Holds the saved settings of one host connection and, once signed on, its JTOpen system object.
 * connect builds the system object, signs on to the command service, sets up the job's library
 * list and then posts an event through the manager; disconnect reverses this. Both are
 * synchronized with getSystem, so the system object is not swapped while another thread fetches
 * it. The settings survive saving by the manager, while the transient fields start empty after
 * loading until setManager and connect run.
 */
package synetia.connection.internal;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.JobDescription;
import com.ibm.as400.access.SecureAS400;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.i18n.Messages;

/**
 * {@linkplain IConnection} over JTOpen's {@linkplain AS400}. The settings are saved by the
 * connection manager (XML); the system object and the manager are not saved.
 */
public class Connection implements IConnection {

	/**
	 * The manager puts this value in the "changed" event's property when
	 * takeShowAllLibrariesChanged reports a change.
	 */
	static final String SHOW_ALL_LIBRARIES = "showAllLibraries"; //$NON-NLS-1$

	private String name;
	private String systemName;
	private String username;
	private boolean secure;
	/**
	 * The getters hand out these live collections, so adding or removing through them changes the
	 * saved state directly, while the setters store copies.
	 */
	private Set<String> listedLibraries = new HashSet<String>();
	private List<String> customUserLibraries = new LinkedList<String>();
	private boolean replaceUserLibraryList;
	private boolean showLibraryList = true;
	private boolean showAllLibraries;
	private String jobDescription;
	private String objectLibrary;
	private Map<String, String> preferences = new HashMap<String, String>();

	/**
	 * XStream skips transient fields, so a connection read from XML has no system, is not
	 * connected and has no manager until setManager and connect run.
	 */
	private transient AS400 system;
	private transient boolean connected;
	private transient boolean showAllLibrariesChanged;
	private transient ConnectionManager manager;

	Connection(String pName, String pSystemName, boolean pSecure) {
		this.name = pName;
		this.systemName = pSystemName;
		this.secure = pSecure;
	}

	void setManager(ConnectionManager pManager) {
		this.manager = pManager;
	}

	/**
	 * Created on demand because a connection read back from XML can carry null here, since field
	 * initializers are not run when it is rebuilt.
	 */
	Map<String, String> getPreferences() {
		if (preferences == null)
			preferences = new HashMap<String, String>();
		return preferences;
	}

	/**
	 * @return true once after showAllLibraries was changed
	 */
	boolean takeShowAllLibrariesChanged() {
		// Reads the flag and clears it, so only the next "changed" event after a change carries
		// the property.
		boolean changed = showAllLibrariesChanged;
		showAllLibrariesChanged = false;
		return changed;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getSystemName() {
		return systemName;
	}

	@Override
	public void setSystemName(String pSystemName) {
		this.systemName = pSystemName;
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public void setUsername(String pUsername) {
		this.username = pUsername;
	}

	@Override
	public boolean isSecure() {
		return secure;
	}

	@Override
	public void setSecure(boolean pSecure) {
		this.secure = pSecure;
	}

	@Override
	public synchronized void connect(String pPassword) throws Exception {
		// The secure flag picks the TLS class. The GUI is turned off so that a bad password fails
		// with an exception instead of opening a sign-on prompt.
		AS400 as400 = secure ? new SecureAS400(systemName, username, pPassword) : new AS400(systemName, username, pPassword);
		as400.setGuiAvailable(false);
		try {
			as400.connectService(AS400.COMMAND);
		} catch (Exception e) {
			throw new Exception(MessageFormat.format(Messages.connutil_connectto_error, systemName) + " " + e.getMessage(), e); //$NON-NLS-1$
		}
		// The field is set only after the sign-on succeeds, so a failed attempt keeps the earlier
		// system object and the connected state.
		system = as400;
		connected = true;
		// The library list is set up before "connected" is posted, so listeners see the final
		// list; failures there are only logged.
		setUpLibraryList();
		if (manager != null)
			manager.post("synetia/connection/connected", this); //$NON-NLS-1$
	}

	/**
	 * The job description gives the initial library list; the custom libraries then replace the
	 * user library list or are added at its end.
	 */
	private void setUpLibraryList() {
		try {
			// "MYLIB/MYJOBD" splits into two parts and reads MYLIB/MYJOBD; "MYJOBD" alone is
			// looked up in *LIBL. When the custom list replaces the user list, the job description
			// is not read at all.
			if (jobDescription != null && !jobDescription.isBlank() && !replaceUserLibraryList) {
				String[] parts = jobDescription.trim().split("/"); //$NON-NLS-1$
				JobDescription jobd = parts.length == 2 ? new JobDescription(system, parts[0], parts[1])
						: new JobDescription(system, "*LIBL", parts[0]); //$NON-NLS-1$
				setUserLibraryList(java.util.Arrays.asList(jobd.getInitialLibraryList()));
			}
		} catch (Exception e) {
			Debug.getInstance().error(Messages.conn_setuserlibl_error, e);
		}
		if (customUserLibraries == null || customUserLibraries.isEmpty())
			return;
		if (replaceUserLibraryList) {
			try {
				setUserLibraryList(customUserLibraries);
			} catch (Exception e) {
				Debug.getInstance().error(Messages.conn_setuserlibl_error, e);
			}
		} else {
			// Each library is added by its own command, so one failing library is logged and the
			// rest are still added.
			for (String library : customUserLibraries) {
				try {
					run("ADDLIBLE LIB(" + library + ") POSITION(*LAST)"); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) {
					Debug.getInstance().error(MessageFormat.format(Messages.conn_addlib_error, library), e);
				}
			}
		}
	}

	/**
	 * On failure, the exception text is the formatted error followed by each host message as " ID:
	 * text".
	 */
	private void run(String pCommand) throws Exception {
		CommandCall call = new CommandCall(getSystem());
		if (!call.run(pCommand)) {
			StringBuilder text = new StringBuilder(MessageFormat.format(Messages.conn_execcmd_error, pCommand));
			for (AS400Message message : call.getMessageList())
				text.append(' ').append(message.getID()).append(": ").append(message.getText()); //$NON-NLS-1$
			throw new Exception(text.toString());
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Announces the disconnect synchronously first ("synetia/connection/disconnect"), so that
	 * locks can still be released, then signs off and posts "synetia/connection/disconnected".
	 */
	@Override
	public synchronized void disconnect() {
		// This call does nothing when not connected. sendEvent returns only after the handlers
		// have run, so they can still use the live connection before the sign-off.
		if (!connected)
			return;
		if (manager != null)
			manager.send("synetia/connection/disconnect", this); //$NON-NLS-1$
		system.disconnectAllServices();
		connected = false;
		if (manager != null)
			manager.post("synetia/connection/disconnected", this); //$NON-NLS-1$
	}

	@Override
	public boolean ping() {
		try {
			// This returns false without asking the host when not connected; a runtime failure of
			// the check also counts as not alive.
			return connected && system.isConnectionAlive(AS400.COMMAND);
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public synchronized AS400 getSystem() {
		// Lazily creates an object without a password for code that needs one before sign-on;
		// connect later replaces it.
		if (system == null) {
			// not signed on yet: a system without password that never prompts
			system = secure ? new SecureAS400(systemName, username) : new AS400(systemName, username);
			try {
				system.setGuiAvailable(false);
			} catch (java.beans.PropertyVetoException e) {
				// cannot happen before a connection is made
			}
		}
		return system;
	}

	@Override
	public int getSystemVersion() {
		try {
			// The version and release are combined as version*100 + release*10, so V7R4 gives 740.
			// Any failure, for example when there is no sign-on, gives 0.
			return getSystem().getVersion() * 100 + getSystem().getRelease() * 10;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Set<String> getListedLibraries() {
		return listedLibraries;
	}

	@Override
	public void setListedLibraries(Set<String> pLibraries) {
		this.listedLibraries = new HashSet<String>(pLibraries);
	}

	@Override
	public void addListedLibrary(String pLibrary) {
		listedLibraries.add(pLibrary);
	}

	@Override
	public void removeListedLibrary(String pLibrary) {
		listedLibraries.remove(pLibrary);
	}

	@Override
	public List<String> getCustomUserLibraries() {
		return customUserLibraries;
	}

	@Override
	public void setCustomUserLibraries(List<String> pLibraries) {
		this.customUserLibraries = new LinkedList<String>(pLibraries);
	}

	@Override
	public void setUserLibraryList(List<String> pLibraries) throws Exception {
		StringBuilder command = new StringBuilder("CHGLIBL LIBL("); //$NON-NLS-1$
		// An empty list builds "CHGLIBL LIBL(*NONE)", because joining no libraries adds nothing;
		// ["A","B"] builds "CHGLIBL LIBL(A B)".
		if (pLibraries.isEmpty())
			command.append("*NONE"); //$NON-NLS-1$
		command.append(String.join(" ", pLibraries)).append(')'); //$NON-NLS-1$
		run(command.toString());
	}

	@Override
	public boolean isReplaceUserLibraryList() {
		return replaceUserLibraryList;
	}

	@Override
	public void setReplaceUserLibraryList(boolean pReplace) {
		this.replaceUserLibraryList = pReplace;
	}

	@Override
	public boolean showLibraryList() {
		return showLibraryList;
	}

	@Override
	public void setShowLibraryList(boolean pShow) {
		this.showLibraryList = pShow;
	}

	@Override
	public boolean showAllLibraries() {
		return showAllLibraries;
	}

	@Override
	public void setShowAllLibraries(boolean pShow) {
		// The flag is set only on a real change and stays set until takeShowAllLibrariesChanged
		// reads it.
		if (showAllLibraries != pShow)
			showAllLibrariesChanged = true;
		this.showAllLibraries = pShow;
	}

	@Override
	public String getJobDescription() {
		return jobDescription;
	}

	@Override
	public void setJobDescription(String pJobDescription) {
		this.jobDescription = pJobDescription;
	}

	@Override
	public String getObjectLibrary() {
		return objectLibrary;
	}

	@Override
	public void setObjectLibrary(String pLibrary) {
		this.objectLibrary = pLibrary;
	}

	@Override
	public String toString() {
		return name;
	}
}
