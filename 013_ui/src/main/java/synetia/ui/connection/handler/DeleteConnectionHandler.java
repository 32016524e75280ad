/*
 * Deletes connections from the connection manager after a yes/no confirmation for each one. The
 * command is enabled only for a single selected connection that is not connected, but the run loop
 * walks every element of the selection, prompting, disconnecting and deleting by name for each
 * connection found. A failure is logged and the loop goes on to the next element.
 */
package synetia.ui.connection.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class DeleteConnectionHandler {

	@Inject
	private LogService logger;

	@Inject
	private IConnectionManager connectionManager;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		boolean canExecute = false;
		if (selection.size() == 1) {
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof IConnection) {
				// Enabled only when the single selected connection is not connected.
				return !((IConnection) firstElement).isConnected();
			}
		}
		return canExecute;
	}

	@Execute
	public void run(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		Iterator<?> iterator = selection.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			if (element != null && element instanceof IConnection) {
				IConnection conn = (IConnection) element;
				// The prompt text is formatted with the connection name, and the last argument
				// makes Yes (index 0) the default button.
				MessageDialog dialog = new MessageDialog(shell, Messages.common_dialog_confirm, null,
						String.format(Messages.ui_conn_handler_delete_prompt, conn.getName()), MessageDialog.QUESTION,
						new String[] { Messages.common_yes, Messages.common_no }, 0);
				// Yes returns 0; No or closing the dialog any other way returns a different code
				// and skips the delete.
				if (dialog.open() == 0) {
					try {
						// The connection is disconnected before it is removed by name; an
						// exception from either call is logged with its message only.
						conn.disconnect();
						connectionManager.delete(conn.getName());
					} catch (Exception e) {
						logger.log(LogService.LOG_ERROR,
								"Could not delete connection " + conn.getName() + ". Cause: " + e.getMessage());
					}
				}
			}
		}

	}


}
