/*
 * Creates a new directory on the remote IFS under the selected stream file, asking for its name in
 * an input dialog. If a plain file is selected instead of a directory, its parent from the
 * workspace store is used. The new path is checked for existence and created with IFSFile.mkdirs
 * on the connection's AS400 system. On success a matching workspace resource and StreamFile are
 * built, added to the store and announced by an event. Blank names, existing paths, failed
 * creation and I/O errors each end with their own notification.
 */
package synetia.ui.explorer.handler;

import com.ibm.as400.access.IFSFile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.WorkspaceUtil;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class DirectoryWizardHandler {

	@Inject private LogService logger;
	@Inject private IEventBroker eventBroker;
	@Inject private IWorkspaceStore workspaceStore;

	public DirectoryWizardHandler() {
		// Empty constructor
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) TreeSelection selection) {
		InputDialog dialog = new InputDialog(shell, Messages.ui_handler_dir_wiz_title, Messages.ui_handler_dir_wiz_prompt, null, null);
		int result = dialog.open();
		// Cancelling the dialog leaves everything untouched.
		if (result == Window.OK) {
			String value = dialog.getValue();
			// Blank covers null, empty and whitespace-only input such as "   ".
			if (StringUtils.isBlank(value)) {
				Notifier.warn(Messages.ui_handler_dir_wiz_title, String.format(Messages.ui_handler_dir_wiz_invalid, value));
				return;
			}

			// Assumes the first selected element is a StreamFile; only that element is used even
			// when several are selected.
			StreamFile parentFile = (StreamFile) selection.getFirstElement();

			try {
				if (!parentFile.isDirectory()) {
					// For example, selecting /home/dev/a.txt makes /home/dev the parent.
					parentFile = (StreamFile) workspaceStore.getParentFile(parentFile);
				}

				// The name is appended unchanged, so "a/b" yields nested directories, since mkdirs
				// also creates any missing intermediate ones.
				String newDirectoryPath = parentFile.getPath() + "/" + value; //$NON-NLS-1$
				IFSFile file = new IFSFile(parentFile.getConnection().getSystem(), newDirectoryPath);
				if (file.exists()) {
					Notifier.warn(Messages.ui_handler_dir_wiz_title, String.format(Messages.ui_handler_dir_wiz_exists, value));
					return;
				}

				// A false result means nothing was created although no exception was thrown, and
				// it is reported as a warning.
				boolean created = file.mkdirs();
				if (created) {
					IResource resource = WorkspaceUtil.buildStreamFileResource(parentFile.getConnection(), newDirectoryPath, true);

					StreamFile streamFile = new StreamFile(parentFile.getConnection(), resource, IRemoteObject.Type.streamfile, true);
					workspaceStore.add(streamFile);

					eventBroker.post("synetia/directory/created", streamFile);
					Notifier.info(Messages.ui_handler_dir_wiz_title, String.format(Messages.ui_handler_dir_wiz_success, value));
				} else {
					Notifier.warn(Messages.ui_handler_dir_wiz_title, String.format(Messages.ui_handler_dir_wiz_nosuccess, value));
				}
			} catch (IOException e) {
				// Only the exception message is logged here, without the stack trace.
				logger.log(LogService.LOG_ERROR, "Could not create new directory. Error: " + e.getMessage());
				Notifier.error(Messages.ui_handler_dir_wiz_title, Messages.ui_handler_dir_wiz_error);
			}
		}
	}
}
