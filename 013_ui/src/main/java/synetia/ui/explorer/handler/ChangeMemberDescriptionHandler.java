/*
 * Lets the user edit the text description of one selected source member. The current description
 * is read from the object properties store and offered as the dialog's initial text, and the
 * dialog refuses input longer than 50 characters. On OK the trimmed text is compared with the old
 * one. An unchanged value only yields an info notification. Otherwise the connection utilities
 * apply the change on the member's connection and path, and an update event carrying the member is
 * posted so views can refresh. A failure is logged and reported to the user, and the dialog is not
 * reopened.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Map;

import synetia.common.model.SourceMember;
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
import org.osgi.service.log.LogService;

/**
 * This handler allows to change the description of a source member.
 * 
 */
public class ChangeMemberDescriptionHandler {

	@Inject
	private LogService logger;

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IConnectionUtilities connUtilFacade;

	@Inject
	private IObjectPropertiesStore propertiesStore;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) @Optional ITreeSelection selection) {
		// The selection is optional, so a missing or empty selection disables the command instead
		// of throwing.
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		Object element = selection.getFirstElement();
		if (element != null && element instanceof SourceMember) {
			return true;
		} else {
			return false;
		}
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		// canExecute has already checked the first element, so this cast holds whenever the
		// command runs. Any other selected elements are ignored.
		SourceMember member = (SourceMember) selection.getFirstElement();
		changeMemberDescription(shell, member);
	}

	private void changeMemberDescription(Shell shell, SourceMember member) {
		// Stays empty when the store has no properties for the member or no description entry, so
		// confirming an empty field then counts as unchanged.
		String oldDescription = "";
		Map<ObjectProperty, Object> properties = propertiesStore.get(member);
		if (properties != null && properties.get(ObjectProperty.textdescription) != null) {
			oldDescription = properties.get(ObjectProperty.textdescription).toString();
		}
		InputDialog dialog = new InputDialog(shell, Messages.ui_handler_chgmbrdesc_title,
				Messages.ui_handler_chgmbrdesc_prompt, oldDescription, new IInputValidator() {
					@Override
					public String isValid(String newText) {
						// Length is measured before trimming, so surrounding spaces count toward
						// the limit.
						if (newText.length() > 50) {
							// More than 50 character is illegal
							return Messages.ui_handler_chgmbrdesc_limit;
						}
						return null;
					}
		});
		
		if (dialog.open() == org.eclipse.jface.window.Window.OK) {
			String newDescription = dialog.getValue().trim();
			// Example: old "Payroll" and input "Payroll  " trim to the same text, so only the info
			// notice appears and nothing is sent.
			if (newDescription.equals(oldDescription)) {
				Notifier.info(Messages.ui_handler_chgmbrdesc_title, Messages.ui_handler_chgmbrdesc_error_samevalue);
			}
			else {
				try {
					// Change the description
					connUtilFacade.changeMemberDescription(member.getConnection(), member.getPath(), newDescription);
					// Refresh the UI
					eventBroker.post("synetia/member/updated", member);
				} catch (Exception e) {
					// Only the exception message is logged, not its stack trace. The user sees a
					// separate localized error naming the member.
					logger.log(LogService.LOG_ERROR, "Error changing member description for " + member.getName() + ". Cause: " + e.getMessage());
					Notifier.error(Messages.ui_handler_chgmbrdesc_title, String.format(Messages.ui_handler_chgmbrdesc_error, member.getName()));
				}
			}
		}
	}

}
