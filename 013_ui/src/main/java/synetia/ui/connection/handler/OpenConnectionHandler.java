/*
 * Opens a connection by showing a login dialog and, when it is confirmed, scheduling a library
 * loader for the remote explorer part. The connection comes either from a named command parameter,
 * looked up in the connection manager, or from the explorer's current selection, where a selected
 * remote object stands for its owning connection. The workspace store is cleared for that
 * connection before the dialog. Afterwards the application's previously active child context is
 * reattached and reactivated.
 */
package synetia.ui.connection.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.ui.dialog.LoginDialog;
import synetia.ui.explorer.RemoteExplorer;
import synetia.ui.util.LibraryLoader;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;

public class OpenConnectionHandler {

	public static final String ID = "synetia.ui.handler.openConnection";

	@Inject
	private ESelectionService selectionService;

	@Inject
	private EPartService partService;

	@Inject
	private IConnectionManager connectionManager;

	@Inject
	private MApplication application;

	@Inject
	private IWorkspaceStore workspaceStore;

	/**
	 * Set during run and kept between runs; it is the connection passed to the login dialog and
	 * the loader.
	 */
	private IConnection connection;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection,
			@Optional @Named("synetia.ui.command.openConnection.parameter.connection") String connectionName, IEclipseContext context) {

		// A connection name passed as a command parameter enables the command regardless of the
		// selection.
		if (connectionName != null) {
			return true;
		} else if (selection.size() == 1) {
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof IConnection) {
				return !((IConnection) firstElement).isConnected();
			}
		}

		return false;
	}

	@Execute
	public void run(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Optional @Named("synetia.ui.command.openConnection.parameter.connection") String connectionName,
			IEclipseContext context) {
		// findPart and getObject are not null-checked, so the explorer part must already be
		// instantiated.
		RemoteExplorer remoteExplorer = (RemoteExplorer) partService.findPart("synetia.ui.explorer").getObject();
		if (connectionName != null) {
			connection = connectionManager.get(connectionName);
		} else {
			// Without a parameter the explorer part's own selection is read; anything other than a
			// connection or remote object leaves the field holding its previous value.
			Object selection = selectionService.getSelection("synetia.ui.explorer");
			if (selection != null && selection instanceof IStructuredSelection) {
				IStructuredSelection ss = (IStructuredSelection) selection;
				Object element = ss.getFirstElement();
				if (element != null && element instanceof IConnection) {
					connection = (IConnection) element;
				} else if (element != null && element instanceof IRemoteObject) {
					connection = ((IRemoteObject) element).getConnection();
				}
			}
		}

		// The active child context is captured before the login dialog opens, and after it closes
		// it is set back under the application context and its branch activated, so that child is
		// active again.
		IEclipseContext activeChild = application.getContext().getActiveChild();
		workspaceStore.clear(connection);
		
		LoginDialog dialog = new LoginDialog(shell, connection);

		int openCode = dialog.open();
		activeChild.setParent(application.getContext());
		activeChild.activateBranch();

		if (openCode == Dialog.OK) {
			// The loader is made from the handler's execution context and is only scheduled when
			// the login dialog returned OK.
			LibraryLoader loader = ContextInjectionFactory.make(LibraryLoader.class, context);
			loader.setConnection(connection);
			loader.setSourceId(remoteExplorer.getSourceId());
			loader.schedule();
		}
	}

}
