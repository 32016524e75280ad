/*
 * Lets the user edit the text description of any selected remote object. The current description
 * comes from the object properties store, or is empty when none is stored, and is shown as the
 * dialog's initial text. Input over 50 characters is refused. On OK the trimmed text is compared
 * with the old value, and an unchanged value only produces an info notification. Otherwise the
 * connection utilities change the description on the object's connection and path, and an object
 * update event with the object as payload is posted. Errors are logged with their exception and
 * reported to the user.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.IRemoteObject;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;

/**
 * This handler allows to change the description of an object.
 * 
 */
public class ChangeObjectDescriptionHandler {

	/**
	 * Taken from the Debug singleton when the handler is created, not injected like the other
	 * fields.
	 */
	private Debug logger = Debug.getInstance();

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IConnectionUtilities connUtilFacade;

	@Inject
	private IObjectPropertiesStore propertiesStore;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) @Optional ITreeSelection selection) {
		// The selection is optional, so nothing selected simply disables the command.
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		Object element = selection.getFirstElement();
		if (element != null && element instanceof IRemoteObject) {
			return true;
		} else {
			return false;
		}
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		// Safe only because canExecute accepted the first element; further selected elements are
		// ignored.
		IRemoteObject object = (IRemoteObject) selection.getFirstElement();
		changeObjectDescription(shell, object);
	}

	private void changeObjectDescription(Shell shell, IRemoteObject remoteObject) {
		// Empty when no description is stored, so confirming an empty field is treated as no
		// change.
		String oldDescription = "";
		Map<ObjectProperty, Object> properties = propertiesStore.get(remoteObject);
		if (properties != null && properties.get(ObjectProperty.textdescription) != null) {
			oldDescription = properties.get(ObjectProperty.textdescription).toString();
		}
		InputDialog dialog = new InputDialog(shell, Messages.ui_handler_chgobjdesc_title,
				Messages.ui_handler_chgobjdesc_prompt, oldDescription, new IInputValidator() {
					@Override
					public String isValid(String newText) {
						// Measured on the untrimmed text, so leading and trailing spaces count
						// toward the limit.
						if (newText.length() > 50) {
							// More than 50 character is illegal
							return Messages.ui_handler_chgobjdesc_limit_error;
						}
						return null;
					}
		});
		
		if (dialog.open() == org.eclipse.jface.window.Window.OK) {
			String newObjectDescription = dialog.getValue().trim();
			// Example: old "Customer file" and input " Customer file " trim equal, so no server
			// call is made.
			if (newObjectDescription.equals(oldDescription)) {
				Notifier.info(Messages.ui_handler_chgobjdesc_title, Messages.ui_handler_chgobjdesc_samevalue_error);
			}
			else {
				try {
					// Change the description
					connUtilFacade.changeObjectDescription(remoteObject.getConnection(), remoteObject.getPath(), newObjectDescription);
					// Refresh the UI
					eventBroker.post("synetia/object/updated", remoteObject);
				} catch (Exception e) {
					// Passes the exception itself to the logger, so its stack trace is kept,
					// unlike the member handlers, which log only the message.
					logger.error("Error changing object description for " + remoteObject.getName(), e);
					Notifier.error(Messages.ui_handler_chgobjdesc_title, String.format(Messages.ui_handler_chgobjdesc_error, remoteObject.getName()));
				}
			}
		}
	}

}
