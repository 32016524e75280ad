/*
 * Deletes source members from the server after a yes/no confirmation for each member. It can run
 * as its own command on a tree selection, where it skips elements that are not members, or be
 * called per member by the generic delete handler. For each confirmed member, the library and
 * source file are resolved from the workspace store and the connection utilities delete it. On
 * success the user is notified, the member is removed from the store and a deleted event is
 * posted. Failures are logged with the exception and reported as an error naming the library, file
 * and member.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;

import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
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

public class DeleteMemberHandler {

	@Inject
	private LogService logger;
	
	@Inject
	private IConnectionUtilities connUtil;

	@Inject 
	private IEventBroker eventBroker;
	
	@Inject
	private IWorkspaceStore workspaceStore;
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		delete(shell, selection);
	}
	
	public void delete(Shell shell, ITreeSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return;
		}
		// Each member is confirmed and deleted separately, so answering No for one does not stop
		// the rest.
		for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
			Object element = iterator.next();
			if (element == null) {
				continue;
			}
			if (element instanceof SourceMember) {
				SourceMember member = (SourceMember) element;
				delete(shell, member);
			}
		}
	}

	public void delete(Shell shell, SourceMember member) {
		// Looked up before the dialog; its name is used in the delete call and in both
		// notifications.
		IRemoteObject sourceFile = workspaceStore.getSourceFile(member.getConnection(), member);
		MessageDialog dialog = new MessageDialog(shell, Messages.ui_handler_delete_mbr_title, null,
				String.format(Messages.ui_handler_delete_mbr_prompt, member.getName()), MessageDialog.QUESTION, 
					new String[] { Messages.common_yes, Messages.common_no }, 0);
		// Index 0 is the Yes button, which is also the default. Any other result leaves the member
		// untouched.
		if (dialog.open() == 0) {
			String libraryName = workspaceStore.getLibrary(member).getName();
			try {
				connUtil.deleteSourceMember(member.getConnection(), libraryName, sourceFile.getName(), member.getName());
				// The store and the UI are updated only when the server delete did not throw.
				Notifier.info(Messages.ui_handler_delete_mbr_notify_title, String.format(Messages.ui_handler_delete_mbr_success, 
						libraryName, sourceFile.getName(), member.getName()));
				// Remove from workspace store
				workspaceStore.remove(member);
				// Refresh UI
				eventBroker.post("synetia/member/deleted", member);
			} catch (Exception e) {
				// TODO investigate exception origin! (connection, permissions or not existing)
				logger.log(LogService.LOG_ERROR, "Could not delete member.", e);
				// The member stays in the workspace store here, so the tree keeps showing it.
				Notifier.error(Messages.ui_handler_delete_mbr_notify_title, String.format(Messages.ui_handler_delete_mbr_error, 
						libraryName, sourceFile.getName(), member.getName()));
			}
		}
	}

}
