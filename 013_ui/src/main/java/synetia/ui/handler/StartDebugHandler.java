/*
 * Starts a separate Java process that runs a debug session for the connection or remote object
 * selected in the tree. Both canExecute and execute depend on determineJavaPath to find the java
 * binary of the running runtime. execute then reads an optional library folder from the
 * application preferences, and buildCommand turns the selection and paths into a command line. The
 * process is started and not waited on. A start failure is logged and reported to the user on the
 * UI thread.
 */
package synetia.ui.handler;

import com.ibm.as400.access.QSYSObjectPathName;
import com.myjavatools.lib.Strings;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.debug.Option;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.osgi.framework.Bundle;

public class StartDebugHandler {

	private Debug logger = Debug.getInstance();

	@Inject
	private UISynchronize sync;
	
	/**
	 * Preference node that can hold a folder for the jtopen library; when it has no value, the
	 * folder shipped in the library bundle is used.
	 */
	@Inject @Preference(nodePath="synetia.application")
	private IEclipsePreferences applicationPreferences;
	
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		boolean canExecute = true;
		// A single selected connection that is not connected disables the command; any other
		// selection goes on to the java check.
		if (selection.size() == 1) {
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof IConnection && !((IConnection)firstElement).isConnected()) {
				return false;
			}
		}
		if (canExecute)
			canExecute = determineJavaPath() != null;
		return canExecute;
	}
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		IConnection connection = null;
		IRemoteObject object = null;
		
		// Only the first selected element counts. A remote object supplies both its connection and
		// its path, a connection supplies no path, and any other element ends the command without
		// a message.
		if (selection.getFirstElement() instanceof IConnection) {
			connection = (IConnection) selection.getFirstElement();
		} else if (selection.getFirstElement() instanceof IRemoteObject) {
			object = (IRemoteObject)selection.getFirstElement();
			connection = object.getConnection();
		} else {
			return;
		}
		
		String javaPath = determineJavaPath();
		logger.debug(Option.lifeCycle, "Using path to java binary: " + javaPath);
		String jtopenPath = applicationPreferences.get("synetia.ui.debug.jtopen", null);
		logger.debug(Option.lifeCycle, "Using path to jtopen library: " + jtopenPath);
		
		try {
			ProcessBuilder pb = buildCommand(connection, javaPath, jtopenPath, object);
			// The process is left running on its own; its output is not read and its exit is not
			// awaited.
			pb.start();
		} catch (IOException e) {
			logger.error("An error occured during the debug session: " + e.getMessage(), e);
			// syncExec runs the notification on the UI thread.
			sync.syncExec(new Runnable() {
				
				@Override
				public void run() {
					Notifier.error(Messages.ui_handler_debug_title, Messages.ui_handler_debug_error);
				}
			});
		}
		
	}

	/**
	 * Returns the absolute path of bin/java under java.home, or null when java.home is unset or
	 * missing or the binary is absent; for example, os.name "Windows 11" lowercases to a string
	 * containing "win", so java.exe is chosen.
	 */
	private String determineJavaPath() {
		String javaHome = System.getProperty("java.home");
		if (javaHome == null || !new File(javaHome).exists())
			return null;
		String osName = System.getProperty("os.name").toLowerCase();
		String exec = osName.contains("win") ? "java.exe" : "java";
		File f = new File(javaHome + "/bin/" + exec);
		if (f.exists())
			return f.getAbsolutePath();
		return null;
	}

	private ProcessBuilder buildCommand(IConnection connection, String javaPath, String jtopenPath, IRemoteObject object) {
		List<String> commandList = new LinkedList<String>();
		commandList.add(javaPath);
		commandList.add("-cp");
		try {
			// With no preference value, the libs folder of the bundle is used.
			if (Strings.isEmpty(jtopenPath)) {
				commandList.add(getLibraryLocation() + File.separator + "*");
			} else {
				commandList.add(jtopenPath + File.separator + "*");
			}
			commandList.add("utilities.Debug");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		commandList.add("-s");
		commandList.add(connection.getSystemName());
		commandList.add("-u");
		commandList.add(connection.getUsername());
		if (object != null) {
			// The object path is parsed as a QSYS path. With no member name it is passed on
			// unchanged. Otherwise it becomes a program in the same library, e.g.
			// /QSYS.LIB/MYLIB.LIB/SRC.FILE/PGM1.MBR becomes /QSYS.LIB/MYLIB.LIB/PGM1.PGM.
			QSYSObjectPathName p = new QSYSObjectPathName(object.getPath());
			commandList.add("-p");
			if (Strings.isEmpty(p.getMemberName())) {
				commandList.add(object.getPath());
			} else {
				commandList.add("/QSYS.LIB/" + p.getLibraryName() + ".LIB/" + p.getMemberName() + ".PGM");
			}
		}

		return new ProcessBuilder(commandList);
	}

	/**
	 * Resolves the bundle's /libs entry to a canonical file path; FileLocator.toFileURL gives a
	 * file URL for the entry, extracting it from the bundle when needed, which the File conversion
	 * requires.
	 */
	private static String getLibraryLocation() throws Exception {
		Bundle bundle = Platform.getBundle("com.calnemex.common.jtopen.lib");
		URL find = FileLocator.find(bundle, new Path("/libs"));
		File f = new File(FileLocator.toFileURL(find).toURI());
		return f.getCanonicalPath();
	}

}
