/*
 * Renames a single selected IFS stream file or directory on the remote system through a name
 * dialog, then mirrors the change in the local workspace store and announces it on the event
 * broker. execute picks the directory or file path by the selected StreamFile's isFile flag, and
 * both paths work the same way. A NameValidator rejects the unchanged name while typing, and an
 * overridden okPressed asks the server whether the target already exists. Only after OK does the
 * rename run; on success the old StreamFile is swapped for a freshly built one in the store and an
 * event with old path, new path and connection name is posted.
 */
package synetia.ui.explorer.handler;

import com.ibm.as400.access.IFSFile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class RenameIfsHandler {

	/**
	 * Used for the debug trace before a rename and for validation and rename errors.
	 */
	@Inject
	private LogService logger;
	
	/**
	 * Carries the renamed events to listeners after a rename succeeded.
	 */
	@Inject
	private IEventBroker eventBroker;
	
	/**
	 * Holds the StreamFile models; a successful rename replaces the old model with a new one here.
	 */
	@Inject
	private IWorkspaceStore workspaceStore; 
	
	/**
	 * Enabled only when exactly one element is selected; a null or empty selection disables the
	 * command.
	 */
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		if (selection != null && !selection.isEmpty() && selection.size() == 1)
			return true;
		return false;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		// The single selected element is cast to StreamFile, and isFile chooses between the file
		// dialog and the directory dialog.
		StreamFile ifsObject = (StreamFile) selection.getFirstElement();
		if (ifsObject.isFile()) {
			renameStreamFile(shell, ifsObject);
		} else {
			renameDirectory(shell, ifsObject);
		}
	}
	
	private void renameDirectory(Shell shell, StreamFile directory) {
		final InputDialog dialog = new InputDialog(shell,
				Messages.ui_handler_rename_ifs_dir_title, Messages.ui_handler_rename_ifs_dir_prompt,
				directory.getName(), new NameValidator(directory)) {
			// Overriding okPressed keeps the dialog open while the chosen name collides with an
			// existing entry, because super.okPressed is the only step here that closes it.
			@Override
			protected void okPressed() {
				IFSFile dir = new IFSFile(directory.getConnection().getSystem(), directory.getPath());
				// The candidate sits in the same parent as the original, so only the last path
				// segment changes: /home/app/src with input lib gives /home/app/lib. getValue is
				// used untrimmed here.
				IFSFile renamedDir = new IFSFile(directory.getConnection().getSystem(), dir.getParentFile().getPath(),
						getValue());
				try {
					// check if the same name is already there
					if (renamedDir.exists()) {
						// Showing an error and skipping super.okPressed leaves the dialog open so
						// another name can be entered.
						setErrorMessage(Messages.ui_handler_rename_ifs_dir_exist);
					} else {
						// Clears an earlier collision message before the dialog closes.
						setErrorMessage(null);
						super.okPressed();
					}
				} catch (IOException e) {
					// A failed existence check is handled like a collision: the dialog stays open
					// with a validation error.
					logger.log(LogService.LOG_ERROR, "The new directory name " + getValue() + " could not be validated. Error: " + e.getMessage());
					setErrorMessage(Messages.ui_handler_rename_ifs_dir_valerror);
				}
			}
		};
		if (dialog.open() == Window.OK) {
			// Trimming happens only now, after the validator and the existence check have seen the
			// raw text.
			String newName = dialog.getValue().trim();
			logger.log(LogService.LOG_DEBUG, "Renaming " + directory.getPath() + " to " + newName + ".");
			IFSFile dir = new IFSFile(directory.getConnection().getSystem(), directory.getPath());
			IFSFile renamedDirectory = new IFSFile(directory.getConnection().getSystem(), dir.getParentFile().getPath(), newName);
			try {
				// The boolean result of renameTo is checked, so a rename refused by the server
				// goes to the error notice instead of the success notice and store update.
				if (!dir.renameTo(renamedDirectory))
					throw new IOException("Rename refused by the server.");
				Notifier.info(Messages.ui_handler_rename_ifs_dir_title, 
						String.format(Messages.ui_handler_rename_ifs_dir_success, directory.getName(), newName)); 
				// The store needs a new StreamFile for the new path, built from an IResource that
				// WorkspaceUtil derives from connection, path and the directory flag.
				boolean isDirectory = true;
				IConnection connection = directory.getConnection();
				IResource resource = WorkspaceUtil.buildStreamFileResource(connection, renamedDirectory.getPath(), isDirectory);
				StreamFile renamedDir = new StreamFile(connection, resource, IRemoteObject.Type.streamfile, isDirectory);
				// The old entry is removed before the new one is added, so the store ends up with
				// the new path in place of the old one.
				workspaceStore.remove(directory);
				workspaceStore.add(renamedDir);
				// Listeners get both paths as strings and the connection by its name;
				// old.directory.path equals the original StreamFile's path.
				Map<String, Object> map = new HashMap<>();
				map.put("new.directory.path", renamedDirectory.getPath());
				map.put("old.directory.path", dir.getPath());
				map.put("connection", directory.getConnection().getName());
				eventBroker.post("synetia/directory/renamed", map);
			} catch (Exception e) {
				// Every exception of this block, including the refused rename thrown above, is
				// logged and shown as an error notice naming the old and new names.
				logger.log(LogService.LOG_ERROR, "Could not rename directory " + dir.getName() + " to " + newName + ". Error: " + e.getMessage());
				Notifier.error(Messages.ui_handler_rename_ifs_dir_title, 
						String.format(Messages.ui_handler_rename_ifs_dir_error, directory.getName(), newName));
			}
		}
	}
	
	/**
	 * Same flow as renameDirectory, with file messages, the directory flag false and a different
	 * event topic.
	 */
	private void renameStreamFile(Shell shell, StreamFile streamFile) {
		final InputDialog dialog = new InputDialog(shell, Messages.ui_handler_rename_ifs_file_title,
				Messages.ui_handler_rename_ifs_file_prompt, streamFile.getName(), new NameValidator(streamFile)) {
			// Same existence check as for directories: a collision or an IOException keeps the
			// dialog open.
			@Override
			protected void okPressed() {
				IFSFile file = new IFSFile(streamFile.getConnection().getSystem(), streamFile.getPath());
				IFSFile renamedFile = new IFSFile(streamFile.getConnection().getSystem(), file.getParentFile().getPath(),
						getValue());
				try {
					// check if the same name is already there
					if (renamedFile.exists()) {
						setErrorMessage(Messages.ui_handler_rename_ifs_file_exist);
					} else {
						setErrorMessage(null);
						super.okPressed();
					}
				} catch (IOException e) {
					// Unlike the directory path, the exception itself is handed to the logger
					// here, not only its message.
					logger.log(LogService.LOG_ERROR, "The new filename " + getValue() + " could not be validated.", e);
					setErrorMessage(Messages.ui_handler_rename_ifs_file_valerror);
				}
			}
		};
		if (dialog.open() == Window.OK) {
			String newName = dialog.getValue().trim();
			logger.log(LogService.LOG_DEBUG, "Renaming " + streamFile.getPath() + " to " + newName + ".");
			IFSFile file = new IFSFile(streamFile.getConnection().getSystem(), streamFile.getPath());
			IFSFile renamedFile = new IFSFile(streamFile.getConnection().getSystem(), file.getParentFile().getPath(), newName);
			try {
				if (!file.renameTo(renamedFile))
					throw new IOException("Rename refused by the server.");
				Notifier.info(Messages.ui_handler_rename_ifs_file_title, 
						String.format(Messages.ui_handler_rename_ifs_file_success, streamFile.getName(), newName)); 
				// false marks the rebuilt model as a file for both the resource and the
				// StreamFile.
				boolean isDirectory = false;
				IConnection connection = streamFile.getConnection();
				IResource resource = WorkspaceUtil.buildStreamFileResource(connection, renamedFile.getPath(), isDirectory);
				StreamFile renamedStreamFile = new StreamFile(connection, resource, IRemoteObject.Type.streamfile, isDirectory);
				workspaceStore.remove(streamFile);
				workspaceStore.add(renamedStreamFile);
				Map<String, Object> map = new HashMap<>();
				// Topic and keys differ from the directory event: synetia/streamfile/renamed with
				// new.file.path and old.file.path.
				map.put("new.file.path", renamedFile.getPath());
				map.put("old.file.path", streamFile.getPath());
				map.put("connection", streamFile.getConnection().getName());
				eventBroker.post("synetia/streamfile/renamed", map);
			} catch (Exception e) {
				logger.log(LogService.LOG_ERROR, "Could not rename file " + file.getName() + " to " + newName, e);
				Notifier.error(Messages.ui_handler_rename_ifs_file_title, 
						String.format(Messages.ui_handler_rename_ifs_file_error, streamFile.getName(), newName));
			}
		}	
	}
	
	/**
	 * Live input check shared by both dialogs, bound to the object being renamed.
	 */
	class NameValidator implements IInputValidator {
		private StreamFile streamFile;
		
		public NameValidator(StreamFile streamFile) {
			this.streamFile = streamFile;
		}

		/**
		 * Validating the new name of the IFS object. Only checking if the same name
		 * is given, otherwise returning with null.
		 */
		@Override
		public String isValid(String newName) {
			// The comparison is exact and case-sensitive on the raw input, so for a file named
			// a.txt only a.txt is rejected; A.txt, or a.txt with a trailing blank, passes this
			// check.
			if (streamFile.getName().equals(newName)) {
				return Messages.ui_handler_rename_ifs_samename;
			} 
			return null;
		}
	}
	
}
