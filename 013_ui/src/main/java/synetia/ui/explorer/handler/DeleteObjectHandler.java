/*
 * Deletes remote objects picked in the explorer tree, asking yes or no for each object and
 * skipping libraries. The injected execute method hands the selection to the selection overload,
 * which filters the elements and passes each one to the single-object overload. That overload
 * confirms, resolves the owning library through the workspace store, asks the connection utilities
 * to delete, then notifies the user and posts an event. Each object gets its own dialog, so
 * selecting three members prompts three times.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;

import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class DeleteObjectHandler {

	@Inject private IConnectionUtilities connUtil;
	@Inject private IEventBroker eventBroker;
	@Inject private IWorkspaceStore workspaceStore;
	@Inject private LogService logger;

	public DeleteObjectHandler() {
		// Empty constructor
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		delete(shell, selection);
	}

	public void delete(Shell shell, ITreeSelection selection) {
		// A null or empty selection does nothing. Non-remote elements and libraries are skipped
		// silently, so a mixed selection deletes only the eligible members.
		if (selection == null || selection.isEmpty()) {
			return;
		}

		Iterator<?> iterator = selection.iterator();
		while (iterator.hasNext()) {
			Object element = iterator.next();
			if (element == null || !(element instanceof IRemoteObject)) {
				continue;
			}
			IRemoteObject object = (IRemoteObject) element;
			if (object.getType() == IRemoteObject.Type.library) {
				continue;
			}
			delete(shell, object);
		}
	}

	public void delete(Shell shell, IRemoteObject object) {
		// This overload is public, so it repeats the library guard rather than relying on the
		// selection loop to filter first.
		if (object.getType() == IRemoteObject.Type.library) {
			return;
		}

		MessageDialog dialog = new MessageDialog(shell, Messages.ui_handler_delete_obj_title, null, String.format(Messages.ui_handler_delete_obj_prompt, object.getName()),
				MessageDialog.QUESTION, new String[] { Messages.common_yes, Messages.common_no }, 0);
		int result = dialog.open();
		// Index 0 is Yes because the buttons are listed Yes, No; any other result, such as No or
		// closing the dialog, leaves the object in place.
		if (result == 0) {
			// The library name is needed for the remote call and for both the success and the
			// error message.
			String libraryName = workspaceStore.getLibrary(object).getName();

			try {
				connUtil.deleteObject(object.getConnection(), libraryName, object.getName(), object.getType().abbr());
				Notifier.info(Messages.ui_handler_delete_obj_notify_title, String.format(Messages.ui_handler_delete_obj_success, libraryName, object.getName()));
				// The event is posted only after the delete and the success notice complete
				// without an exception.
				eventBroker.post("synetia/object/deleted", object);
			} catch (Exception e) {
				// On failure the stack trace is logged, the user gets an error naming library and
				// object, and no event is posted.
				logger.log(LogService.LOG_ERROR, "Could not delete object.", e);
				Notifier.error(Messages.ui_handler_delete_obj_notify_title, String.format(Messages.ui_handler_delete_obj_error, libraryName, object.getName()));
			}
		}
	}

}
