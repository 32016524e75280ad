package synetia.ui.explorer.handler;

import com.ibm.as400.access.IFSFile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.explorer.CopySelection;

import org.eclipse.core.resources.IResource;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

/**
 * Handler for the paste action in the stream file explorer.
 * Supports only the filesystem that is used by IBM i.
 */
public class PasteIfsHandler {

	/**
	 * Handler for pasting copied stream files and directories into a directory of the same system.
	 */
	private final String NOTIFICATION_TITLE = Messages.ui_handler_paste_ifs_title;

	@Inject
	private IEventBroker eventBroker;
	@Inject
	private LogService logger;
	@Inject
	private IWorkspaceStore workspaceStore;
	@Inject
	private IConnectionUtilities connUtil;

	@CanExecute
	public boolean canExecute(
			@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection,
			@Named(IServiceConstants.ACTIVE_PART) MPart part,
			CopySelection copySelection) {

		// Enabled only when the buffer holds at least one stream file path and the target is a
		// stream file.
		if (copySelection == null) {
			return false;
		}

		if (copySelection.getValues() == null) {
			return false;
		}

		if (copySelection.getValues().isEmpty()) {
			return false;
		}

		if (copySelection.getType() != IRemoteObject.Type.streamfile) {
			return false;
		}

		if (selection == null) {
			return false;
		}

		if (selection.isEmpty()) {
			return false;
		}

		if (!(selection.getFirstElement() instanceof StreamFile)) {
			return false;
		}

		return true;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection,
			@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			CopySelection copySelection) {

		StreamFile file = (StreamFile)selection.getFirstElement();
		// check whether the selected stream file is a directory.
		// If not use the parent directory as destination
		StreamFile destDirectory = ((file.isDirectory()) ? file: (StreamFile)workspaceStore.getParentFile(file));
		IFSFile destIfsFile = new IFSFile(destDirectory.getConnection().getSystem(), destDirectory.getPath());

		try {
			if (!destIfsFile.exists()) {
				Notifier.error(NOTIFICATION_TITLE, String.format(Messages.ui_handler_paste_ifs_nodest,
						destDirectory.getPath()));
				return;
			}
		} catch (IOException e1) {
			logger.log(LogService.LOG_ERROR, "Could not determine if the destination folder " + destDirectory.getPath() + " exists.", e1); //$NON-NLS-1$ //$NON-NLS-2$
			Notifier.error(NOTIFICATION_TITLE,String.format(Messages.ui_handler_paste_ifs_checkexist,
					destDirectory.getPath()));
			return;
		}

		// copy only possible within the same system
		if (!copySelection.getConnectionName().equals(destDirectory.getConnection().getName())) {
			logger.log(LogService.LOG_ERROR, "Copying between different machines is not supported."); //$NON-NLS-1$
			Notifier.error(NOTIFICATION_TITLE, Messages.ui_handler_paste_ifs_copynotsupported);
			return;
		}

		// 0 -> Yes to all
		// 1 -> Yes
		// 2 -> No
		// 3 -> Cancel

		int successfulCopies = 0;
		boolean replaceAll = false;
		boolean aborted = false;
		// iterate over all files/directories and try to copy
		l1: for (String ifsPath : copySelection.getValues()) {
			IFSFile sourceFile = new IFSFile(destDirectory.getConnection().getSystem(), ifsPath);
			// A source whose parent is the destination would be copied onto itself, so it is
			// reported and skipped.
			if (destDirectory.getPath().equals(sourceFile.getParent())) {
				logger.log(LogService.LOG_ERROR, "Could not copy " + ifsPath + " to " + destDirectory.getPath() + ". Source path must not equal the destination path."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				Notifier.error(NOTIFICATION_TITLE, Messages.ui_handler_paste_ifs_equal);
				continue;
			}
			try {
				boolean exist = doesDestinationExist(sourceFile, destIfsFile);
				// Once "Yes to all" is chosen, later conflicts are replaced without asking.
				boolean replace = replaceAll;
				if (exist && !replaceAll) {
					// if the destination stream file exists, ask user whether to replace it or not
		    		MessageDialog dialog = new MessageDialog(shell,
		        			Messages.common_dialog_confirm,
		        			null, String.format(Messages.ui_handler_paste_ifs_confirm_prompt,
		        					sourceFile.getName()),
		        			MessageDialog.CONFIRM, new String[] { Messages.common_yes_all,
		        					Messages.common_yes,
		        					Messages.common_no,
		        					Messages.common_cancel }, 2);
		    		int buttonIndex = dialog.open();

		    		// Closing the dialog some other way returns an index outside 0 to 3, so
		    		// replace stays false and the file is skipped.
		    		switch (buttonIndex) {
		    		case 0:
		    			// Yes, replace all matches
		    			replace = true;
		    			replaceAll = true;
		    			break;
		    		case 1:
		    			// Yes, replace only this one
		    			replace = true;
		    			break;
		    		case 2:
		    			// No, do not replace
		    			replace = false;
		    			break;
		    		case 3:
		    			aborted = true;
		    			break l1;	// Cancel
		    		}
				}

				// check whether the file already exists and should be replaced
				if (exist && !replace) {
					continue;
				}

				if (sourceFile.isFile()) {
					// A file is copied into the directory path, while a directory below is copied
					// to an explicit child path.
					sourceFile.copyTo(destIfsFile.getAbsolutePath());
					// remember a successful copy of an ifs file
					successfulCopies++;
				} else if (sourceFile.isDirectory()) {
					// An existing target directory is deleted first so the copy does not merge
					// into it.
					if (exist && replace) {
						// if the replace option has been checked for an existing
						// target directory, delete it first and then copy the source
						// directory into the parent.
						connUtil.deleteStreamFile(destDirectory.getConnection(), destIfsFile.getAbsolutePath() + "/" + sourceFile.getName()); //$NON-NLS-1$
					}
					sourceFile.copyTo(destIfsFile.getAbsolutePath() + "/" + sourceFile.getName()); //$NON-NLS-1$
					// remember a successful copy of an ifs file
					successfulCopies++;										
				} else {
					Notifier.error(NOTIFICATION_TITLE, String.format(Messages.ui_handler_paste_ifs_wrongtype, ifsPath));														
				}
			} catch (Exception e) {
				logger.log(LogService.LOG_ERROR, "Could not copy " + ifsPath + " to " + destDirectory.getPath() + ". Error: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				Notifier.error(NOTIFICATION_TITLE, String.format(Messages.ui_handler_paste_ifs_error,
						ifsPath, destDirectory.getPath()));
				continue;
			}

			// add each file or directory to the workspace
			StreamFile streamFile = addToWorkspace(destDirectory, sourceFile);
			// if the file has been added to the workspace store, send an event
			if (streamFile != null) {
				eventBroker.post("synetia/streamfile/created", streamFile); //$NON-NLS-1$
			}
		}

		// On Cancel only the aborted message is shown, even if some items were already copied.
		if (aborted) {
			Notifier.info(NOTIFICATION_TITLE, Messages.ui_handler_paste_ifs_aborted);
		} else if (successfulCopies > 0) {
			// The message counts successes against all selected items, for example "2 of 3" when
			// one item was skipped or failed.
			Notifier.info(NOTIFICATION_TITLE, String.format(Messages.ui_handler_paste_ifs_success,
					successfulCopies, copySelection.getValues().size()));
		}
	}

	/**
	 * Registers the pasted item under the destination directory; returns null on failure so a
	 * failed registration does not undo a completed copy.
	 */
	private StreamFile addToWorkspace(StreamFile destDirectory, IFSFile sourceFile) {
		try {
			IResource resource = WorkspaceUtil.buildStreamFileResource(destDirectory.getConnection(),
					destDirectory.getPath() + "/" + sourceFile.getName(), sourceFile.isDirectory()); //$NON-NLS-1$
			StreamFile streamFile = new StreamFile(destDirectory.getConnection(), resource,
					IRemoteObject.Type.streamfile, sourceFile.isDirectory());
			this.workspaceStore.add(streamFile);
			return streamFile;
		} catch (Exception e) {
			logger.log(LogService.LOG_ERROR, "Could not add " + sourceFile.getPath() + " to workspace.", e); //$NON-NLS-1$ //$NON-NLS-2$
			// we try to add the file to the workspace. if it is not added, we log the error,
			// but let the paste stay a success
			return null;
		}
	}

	/**
	 * Checks the child path named like the source inside the destination directory.
	 */
	private boolean doesDestinationExist(IFSFile sourceFile, IFSFile destDirectory) throws Exception {
		return new IFSFile(sourceFile.getSystem(), destDirectory.getPath() + "/" + sourceFile.getName()).exists(); //$NON-NLS-1$
	}

}
