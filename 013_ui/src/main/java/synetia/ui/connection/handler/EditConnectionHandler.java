/*
 * Opens the connection dialog for a single connection that is not currently connected. The dialog
 * is built by injection from the handler's context plus an extra context holding the selected
 * connection, the same pattern the close handler uses for its job.
 */
package synetia.ui.connection.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.common.model.IConnection;
import synetia.ui.connection.ConnectionDialog;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class EditConnectionHandler {

	public static final String COMMAND_ID = "synetia.ui.command.newConnection";

	@Inject
	private IEclipseContext context;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		if (selection.size() == 1) {
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof IConnection) {
				return !((IConnection) firstElement).isConnected();
			}
		}
		return false;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		// The unchecked cast relies on canExecute having confirmed that the single selected
		// element is a connection.
		IConnection connection = (IConnection) selection.getFirstElement();
		IEclipseContext additionalContext = EclipseContextFactory.create();
		additionalContext.set(IConnection.class, connection);
		ConnectionDialog dialog = ContextInjectionFactory.make(ConnectionDialog.class, context, additionalContext);
		dialog.open();
	}

}
