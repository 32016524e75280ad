package synetia.ui.compile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.RemoteObject;
import synetia.common.model.SourceMember;
import synetia.connection.api.IConnectionManager;
import synetia.ui.Constants;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.framework.Bundle;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 *
 * {@link PersistedCompileSettingsProvider} persists compile settings for each
 * source member into an xml file.
 * 
 */
public class PersistedCompileSettingsProvider implements EventHandler, CompileSettingsProvider {

	private LogService logger;
	private IWorkspaceStore workspaceStore;
	private IConnectionManager connectionManager;
	
	
	/**
	 * Binds logger via declarative OSGi services.
	 * 
	 * @param logger
	 *            LogService
	 */
	public void bindLogService(LogService logger) {
		this.logger = logger;
	}

	/**
	 * un-binds logger via declarative OSGi services.
	 * 
	 * @param logger
	 *            LogService
	 */
	public void unbindLogService(LogService logger) {
		this.logger = null;
	}

	/**
	 * Binds IWorkspaceStore via declarative OSGi services.
	 *
	 * @param workspaceStore
	 *            IWorkspaceStore
	 */
	public void bindWorkspaceStore(IWorkspaceStore workspaceStore) {
		this.workspaceStore = workspaceStore;
	}

	/**
	 * unbinds WorkspaceStore
	 *
	 * @param workspaceStore
	 *            IWorkspaceStore
	 */
	public void unbindWorkspaceStore(IWorkspaceStore workspaceStore) {
		this.workspaceStore = null;
	}

	/**
	 * Binds IConnectionManager via declarative OSGi services.
	 * 
	 * @param connectionManager
	 *            IConnectionManager
	 */
	public void bindConnectionManager(IConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	/**
	 * unbinds IConnectionManager.
	 *
	 */
	public void unbindConnectionManager(IConnectionManager connectionManager) {
		this.connectionManager = null;
	}


	/**
	 * Writes the properties as UTF-8 XML, replacing any existing file; failures are only logged as
	 * warnings.
	 */
	@Override
	public void save(IRemoteObject remoteObject, Properties properties) {
		
		// determine file that contains properties for given member
		File f = getPropertiesFile(remoteObject);
		
		try {
			// if properties file does not exists, create it.
			if(!f.exists()) {
				f.getParentFile().mkdirs();
				f.createNewFile();
			}
			
			// write compile properties to file.
			OutputStream out = new FileOutputStream(f);
			properties.storeToXML(out, remoteObject.getName(), "UTF-8");
			out.close();
			
		} catch (Exception e) {
			logger.log(LogService.LOG_WARNING,"Could not save compile settings for "+remoteObject.getName()+". Error: "+e.getMessage());
		}
	}

	@Override
	public Properties get(IRemoteObject remoteObject) {
		
		// Settings files are keyed by the object's escaped path.
		return get(remoteObject.getName(),remoteObject.escapedPath());
	}

	/**
	 * Returns null on any I/O failure, so callers that copy settings pass that null straight on to
	 * save.
	 */
	private Properties get(String name, String escapedPath) {

		
		// determine file that contains properties for given member
		File f = getPropertiesFile(escapedPath);
		Properties properties = new Properties();
		
		try {
		// if file does not exists, create it with default values.
		if(!f.exists()) {
			f.getParentFile().mkdirs();
			f.createNewFile();
			
			// write default properties
			OutputStream out = new FileOutputStream(f);
			properties.storeToXML(out, name, "UTF-8");
			out.flush();
			out.close();
		}
		
		// load properties from file
		properties.loadFromXML(new FileInputStream(f));

		} catch (Exception e) {
			logger.log(LogService.LOG_WARNING,"Could not load compile settings for "+name+". Error: "+e.getMessage());
			return null;
		}

		return properties;
	}
	
	private File getPropertiesFile(IRemoteObject remoteObject) {
		return getPropertiesFile(remoteObject.escapedPath());
	}
	
	private File getPropertiesFile (String escapedPath) {
		
		Bundle bundle = Platform.getBundle(Constants.PLUGIN_ID);
		IPath bundleStateLocation = Platform.getStateLocation(bundle);
		// All settings files lie flat in the "compilers" folder under the plugin state location,
		// named after the escaped path.
		IPath compileSettingsPath = bundleStateLocation.append("compilers").append(escapedPath);
		return compileSettingsPath.toFile();
	}

	@Override
	public void handleEvent(Event event) {
		
		/*
		 * update compile settings on workspace changes
		 */
		if (event.getTopic().equals("synetia/member/created")) {
			// Only creations that carry a source member are copies; their settings are copied to
			// the new member.
			if (event.containsProperty("source.member")) {
				SourceMember oldMember = (SourceMember) event.getProperty("source.member");
				SourceMember newMember = (SourceMember) event.getProperty(IEventBroker.DATA);
				File file = getPropertiesFile(oldMember);
				if (file.exists()) {
					// Read before saving, because the new member may get a different escaped path.
					Properties properties = get(oldMember);
					save(newMember, properties);
				}
			}
		} else if (event.getTopic().equals("synetia/member/renamed")) {
			SourceMember oldMember = (SourceMember) event.getProperty("old.member");
			SourceMember newMember = (SourceMember) event.getProperty("new.member");
			File file = getPropertiesFile(oldMember);
			if (file.exists()) {
				// The renamed file stays in the same folder, under the new member's escaped path.
				String filePath = file.getParentFile().getAbsolutePath() + File.separator + newMember.escapedPath();
				File newFile = new File(filePath);
				file.renameTo(newFile);
			}
		} else if (event.getTopic().equals("synetia/member/deleted")) {
			// delete compile properties for deleted member
			SourceMember member = (SourceMember) event.getProperty(IEventBroker.DATA);
			File file = getPropertiesFile(member);
			if (file.exists()) {
				file.delete();
			}

		} else if (event.getTopic().equals("synetia/member/moved")) {
			SourceMember oldMember = (SourceMember) event.getProperty("old.member");
			SourceMember newMember = (SourceMember) event.getProperty("new.member");
			// Loaded before the old file is deleted; otherwise the settings would be lost.
			Properties properties = get(oldMember);

			// delete properties for moved member
			File file = getPropertiesFile(oldMember);
			if (file.exists()) {
				file.delete();
			}

			// store properties for new member
			save(newMember, properties);

		} else if (event.getTopic().equals("synetia/object/created")) {
			// copy compile settings of a copied file. 
			Object value = event.getProperty("synetia.ui.source");
			// Only copies of whole files carry settings over; other object types are ignored.
			if (value != null && ((IRemoteObject) value).getType() == IRemoteObject.Type.file) {
				IRemoteObject sourceFile = (IRemoteObject) value;
				IRemoteObject destFile = (IRemoteObject) event.getProperty(IEventBroker.DATA);
				copyCompileSettings(sourceFile, destFile);
			}
			
		} else if (event.getTopic().equals("synetia/object/deleted")) {
			// delete compile settings of deleted file
			IRemoteObject file = (IRemoteObject) event.getProperty(IEventBroker.DATA);
			if (file.getType() == IRemoteObject.Type.file) {
				deleteCompileSettings(file);

			}
		} else if (event.getTopic().equals("synetia/object/renamed")) {
			IRemoteObject oldObject = (IRemoteObject) event.getProperty("old.object");
			IRemoteObject newObject = (IRemoteObject) event.getProperty("new.object");

			// Settings move only when a file is renamed to an object with the source file
			// attribute; the copy is made before the delete.
			if (oldObject.getType() == IRemoteObject.Type.file && IRemoteObject.Attribute.sourcefile == newObject.getAttribute()) {
				 copyCompileSettings(oldObject, newObject);
				 deleteCompileSettings(oldObject);
			}
		}else if (event.getTopic().equals("synetia/streamfile/deleted")) {
			// delete compile settings of deleted stream file
			IRemoteObject deletedStreamFile = (IRemoteObject) event.getProperty(IEventBroker.DATA);
			deleteCompileSettings(deletedStreamFile);

		} else if (event.getTopic().equals("synetia/streamfile/moved")) {

			String newPath = event.getProperty("new.file.path").toString();
			String oldParentPath = event.getProperty("old.parent.file.path").toString();
			// The old path is rebuilt from the old parent folder plus the file name, which is
			// unchanged by a move.
			String oldPath = oldParentPath + "/" + FilenameUtils.getName(newPath);

			IConnection connection = connectionManager.get(event.getProperty("connection").toString());
			IRemoteObject newStreamFile = workspaceStore.get(connection, newPath);
			String oldEscapedPath = RemoteObject.escapedPath(connection.getName(), oldPath);
			// Reading creates an empty settings file if none exists at the old location, which is
			// then deleted just below.
			Properties properties = get(FilenameUtils.getName(newPath), oldEscapedPath);

			// delete compile properties for the old stream file location
			File file = getPropertiesFile(oldEscapedPath);
			if (file.exists()) {
				file.delete();
			}

			// store properties for new stream file
			save(newStreamFile, properties);
		} else if (event.getTopic().equals("synetia/streamfile/renamed")) {

			String oldPath = event.getProperty("old.file.path").toString();
			String newPath = event.getProperty("new.file.path").toString();

			IConnection connection = connectionManager.get(event.getProperty("connection").toString());
			IRemoteObject newStreamFile = workspaceStore.get(connection, newPath);
			String oldEscapedPath = RemoteObject.escapedPath(connection.getName(), oldPath);

			File file = getPropertiesFile(oldEscapedPath);
			if (file.exists()) {
				String filePath = file.getParentFile().getAbsolutePath() + File.separator + newStreamFile.escapedPath();
				File newFile = new File(filePath);
				file.renameTo(newFile);
			}
		} else if (event.getTopic().equals("synetia/streamfile/created")) {
				// no compile settings are stored for created stream files
		}
	}
	
	/**
	 * Deletes every settings file whose name begins with the file's escaped path, so members under
	 * that file are included.
	 */
	private void deleteCompileSettings(IRemoteObject file) {

		// get settings file for deleted object
		File[] files = getSettingsFiles(file);

		if(files==null) return; // no settings file to delete. 

		for (File f : files) {
			if (f.exists()) {
				f.delete();
			}
		}
	
	}

	private File[] getSettingsFiles (IRemoteObject sourceFile) {
		final String escapedSourcePath = sourceFile.escapedPath();
		
		// Get compile settings directory
		Bundle bundle = Platform.getBundle(Constants.PLUGIN_ID);
		IPath bundleStateLocation = Platform.getStateLocation(bundle);
		IPath compileSettingsPath = bundleStateLocation.append("compilers");
		File compileSettingsFolder = compileSettingsPath.toFile();

		// listFiles returns null if the folder does not exist or cannot be read.
		File[] files = compileSettingsFolder.listFiles(new FilenameFilter() {
				
				@Override
				public boolean accept(File file, String name) {
					// The object's own settings and those of everything below it (members, folder
					// contents), whose escaped paths go on with an escaped "/".
					return name.equals(escapedSourcePath) || name.startsWith(escapedSourcePath + "%2F");
				}
			});

		return files;
	}

	/**
	 * Copy compile settings file for one object to another.
	 * 
	 * @param sourceFile
	 * @param destFile
	 */
	private void copyCompileSettings(IRemoteObject sourceFile, IRemoteObject destFile) {

		final String escapedSourcePath = sourceFile.escapedPath();
		final String escapedDestPath = destFile.escapedPath();

		// get settings file for source object
		File[] files = getSettingsFiles(sourceFile);

		if(files==null || files.length ==0) return; // no settings file to copy. 

		// copy those files and rename them for new source file
		String destFolder = files[0].getParentFile().getAbsolutePath();
		for (File file : files) {
			// Only the escaped path portion of each name is replaced, which keeps each
			// member-specific suffix.
			String newFilePath = destFolder + File.separator + file.getName().replace(escapedSourcePath, escapedDestPath);

			try {
				FileWriter out = new FileWriter(newFilePath);
				FileReader in = new FileReader(file);
				IOUtils.copy(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (IOException ioe) {
				logger.log(LogService.LOG_ERROR,
						"Could not copy compile settings " + file.getName() + ". Error: " + ioe.getMessage());
			}
		}
	}


}
