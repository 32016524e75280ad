/*
 * Keeps a list of UserAction objects in an XML file in this plugin's state location, written with
 * XStream over a StAX driver in UTF-8. activate must run first, because it sets the file that
 * every other method uses. No list is kept in memory: list reads the whole file, and add and
 * delete read it, change it and write the whole list back, while save overwrites the file with the
 * list it is given. When the file cannot be read, the load step logs the error and returns an
 * empty list, so a later add or delete writes a list that started out empty.
 */
package synetia.ui.useraction;

import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.extra.xstream.XStream;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.Constants;
import synetia.ui.debug.Option;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * This class is used to save user actions to a XML file.
 * 
 */
public class UserActionStore implements IUserActionStore {

	private final static String UTF_8 = "UTF-8";
	
	private static Debug logger = Debug.getInstance();
	
	/**
	 * Null until activate runs, and both load and persist dereference it.
	 */
	private File file;
	
	@SuppressWarnings("restriction")
	public void activate() {
		Bundle bundle = Platform.getBundle(Constants.PLUGIN_ID);
		IPath bundleStateLocation = Platform.getStateLocation(bundle);
		// The state location is this bundle's own directory in the workspace metadata, and the XML
		// file in it may not exist yet.
		file = bundleStateLocation.append("useractions.xml").toFile();
	}
	
	@SuppressWarnings("unchecked")
	private List<UserAction> load() {
		// A missing file means nothing has been stored yet, so this is not treated as an error.
		if(!file.exists()) {
			return new ArrayList<>();
		}
		
		XStream xstream = new XStream(createSerializationDriverInstance());
		// Uses this bundle's class loader so that XStream can resolve the UserAction classes named
		// in the XML.
		xstream.setClassLoader(getClass().getClassLoader());
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file), UTF_8); 
		} catch (Exception e) {
			logger.error(Option.userActions,
					"Could not read user actions file "
							+ file.getAbsolutePath(), e);
		}

		// The reader is null only when opening failed, which has already been logged; that case
		// falls through to the empty list without notifying the user.
		if(reader != null) {
			try {
				// The file is expected to hold exactly the List that persist wrote; any other
				// content fails this unchecked cast.
				return (List<UserAction>) xstream.fromXML(reader);
			} catch (Exception e) {
				logger.error(Option.userActions,
						"Could not read user actions file "
								+ file.getAbsolutePath(), e);
				// Only a parse or cast failure is shown to the user; a failure to open the file is
				// only logged.
				Notifier.error(Messages.ui_useraction_read_error_title, Messages.ui_useraction_read_error);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing left to do if the reader cannot be closed
				}
			}
		} 

		return new ArrayList<>();
	}
	
	private void persist(List<UserAction> actions) {
		try {
			// Does nothing if the file exists; the FileOutputStream below truncates it in either
			// case.
			file.createNewFile();
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), UTF_8);
			XStream xstream = new XStream(createSerializationDriverInstance());
			xstream.setClassLoader(getClass().getClassLoader());
			xstream.toXML(actions, writer);
			writer.close();
		} catch (Exception e) {
			logger.error(Option.userActions,
					"Could not write user actions to "
							+ file.getAbsolutePath(), e);
		}

	}
	
	@Override
	public List<UserAction> list() {
		return load();
	}

	@Override
	public void add(UserAction userAction) {
		// Appends without checking for an equal entry, so the same action can be stored twice.
		List<UserAction> userActions = load();
		userActions.add(userAction);
		persist(userActions);
	}

	@Override
	public void save(List<UserAction> userActions) {
		persist(userActions);
	}

	@Override
	public void delete(UserAction userAction) {
		List<UserAction> actions = load();
		// Removes only the first element equal to the argument, and the write still happens when
		// nothing matched.
		actions.remove(userAction);
		persist(actions);
	}
	
	/**
	 * Creates the StAX driver used to read and write the XML file.
	 * 
	 */
	private StaxDriver createSerializationDriverInstance() {
		return new StaxDriver();
	}
}
