/*
 * Lets the user change the source type of one selected source member. The dialog starts with the
 * current type and accepts 1 to 10 characters beginning with a letter. The accepted value is
 * trimmed and upper-cased before use. If the result differs from the current type, the server is
 * updated first. The member is then removed from the workspace store, given the new type and added
 * back. Finally an update event is posted whose payload carries the member plus a change marker.
 * Any exception in that sequence is logged and shown as an error notification.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Dictionary;
import java.util.Hashtable;

import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;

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
 * This handler allows to change the type of a source member.
 * 
 */
public class ChangeMemberTypeHandler {

	@Inject
	private LogService logger;

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private IConnectionUtilities connUtilFacade;

	@Inject
	private IWorkspaceStore workspaceStore;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) @Optional ITreeSelection selection) {
		// The selection is optional, so a missing or empty selection disables the command rather
		// than failing.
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
		SourceMember member = (SourceMember) selection.getFirstElement();
		InputDialog dialog = new InputDialog(shell, Messages.ui_handler_chgmbrtype_title, 
				Messages.ui_handler_chgmbrtype_prompt, member.getSourceType(), new IInputValidator() {
					@Override
					public String isValid(String newText) {
						// Checked first so the substring call below never receives an empty
						// string.
						if (newText.length() == 0) {
							return Messages.ui_handler_chgmbrtype_empty_error;
						}
						if (newText.length() > 10) {
							return Messages.ui_handler_chgmbrtype_limit_error;
						}
						else if (!(newText.substring(0, 1).matches("[a-zA-Z]"))) {
							return Messages.ui_handler_chgmbrtype_invalidstart;
						}
						return null;
					}
		});
		
		if (dialog.open() == org.eclipse.jface.window.Window.OK) {
			// Example: "rpgle " becomes "RPGLE". If the member's type is already "RPGLE", only the
			// info notice appears.
			String newType = dialog.getValue().trim().toUpperCase();
			if (newType.equals(member.getSourceType())) {
				Notifier.info(Messages.ui_handler_chgmbrtype_title, Messages.ui_handler_chgmbrtype_samevalue_error);
			}
			else {
				try {
					// Update the type in the server
					connUtilFacade.changeMemberType(member.getConnection(), member.getPath(), newType);
					// Update the type in the workspace store: we simply clear
					// the old stored member, set the type and put it again
					// in the store.
					workspaceStore.remove(member);
					member.setSourceType(newType);
					workspaceStore.add(member);
					// Refresh the UI
					Dictionary<String, Object> map = new Hashtable<String, Object>();
					// The payload is a dictionary: the member under the broker's data key plus
					// "change" set to "TYPE". The description handlers post the bare object
					// instead.
					map.put(IEventBroker.DATA, member);
					map.put("change", "TYPE");
					eventBroker.post("synetia/member/updated", map);
				} catch (Exception e) {
					logger.log(LogService.LOG_ERROR, "Error changing member type for " + member.getName() + ". Cause: " + e.getMessage());
					Notifier.error(Messages.ui_handler_chgmbrtype_title, String.format(Messages.ui_handler_chgmbrtype_error, member.getName()));
				}
			}
		}
	}

}
