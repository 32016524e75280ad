/*
 * Deletes the stream files picked in the explorer after one confirmation for the whole selection.
 * buildMessage picks a singular or plural prompt. After a Yes, execute deletes each StreamFile
 * element through the connection utilities, removes it from the workspace store and posts an
 * event, counting the successes. Failures are reported one by one as they occur. After the loop,
 * one summary notice is chosen from the selection size and the success count.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;

import synetia.common.model.IWorkspaceStore;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class DeleteStreamFileHandler {

	@Inject private LogService logger;
	@Inject private IConnectionUtilities connUtil;
	@Inject private IEventBroker eventBroker;
	@Inject private IWorkspaceStore workspaceStore;

	public DeleteStreamFileHandler() {
		// Empty constructor
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		// Enables the command whenever anything is selected; element types are checked only later,
		// inside execute.
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		return true;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		// Taken from the selection before the loop, so the summary can tell one of one apart from
		// one of many.
		boolean singleSelection = selection.size() == 1 ? true : false;
		int count = 0;

		String message = this.buildMessage(selection);

		MessageDialog dialog = new MessageDialog(shell, Messages.ui_handler_delete_stmf_title, null, message,
				MessageDialog.QUESTION, new String[] { Messages.common_yes, Messages.common_no }, 0);
		int result = dialog.open();
		if (result == 0) {
			Iterator<?> iterator = selection.iterator();
			while (iterator.hasNext()) {
				Object element = iterator.next();
				// Elements of other types are skipped and are not counted.
				if (element instanceof StreamFile) {
					StreamFile file = (StreamFile) element;
					try {
						connUtil.deleteStreamFile(file.getConnection(), file.getPath());
						// The file is counted as soon as the remote delete returns, before the
						// store removal and the event.
						count++;

						workspaceStore.remove(file);
						
						eventBroker.post("synetia/streamfile/deleted", file);
					} catch (Exception e) {
						logger.log(LogService.LOG_ERROR, "Could not delete " + file.getPath(), e);
						Notifier.error(Messages.ui_handler_delete_stmf_notify_title, String.format(Messages.ui_handler_delete_stmf_error, file.getPath()));
					}
				}
			}

			// For example, one selected and deleted gives single_1, three selected and one deleted
			// gives single_2, and three selected and three deleted gives multi with 3. When
			// nothing is deleted, no success notice appears and only the per-file errors remain.
			if (singleSelection && count == 1) {
				Notifier.info(Messages.ui_handler_delete_stmf_notify_title, Messages.ui_handler_delete_stmf_success_single_1);
			} else if (!singleSelection && count == 1) {
				Notifier.info(Messages.ui_handler_delete_stmf_notify_title, Messages.ui_handler_delete_stmf_success_single_2);
			} else if (!singleSelection && count > 1) {
				Notifier.info(Messages.ui_handler_delete_stmf_notify_title, String.format(Messages.ui_handler_delete_stmf_success_multi, count));
			}
		}
	}

	private String buildMessage(ITreeSelection selection) {
		// The single prompt formats the element itself through its toString. The plural prompt
		// formats the selection size, for example 4.
		if (selection.size() == 1) {
			return String.format(Messages.ui_handler_delete_stmf_prompt_single, selection.getFirstElement());
		} else {
			return String.format(Messages.ui_handler_delete_stmf_prompt_multi, selection.size());
		}
	}
}
