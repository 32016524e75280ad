/*
 * Opens the library list dialog for a selected, connected connection. canExecute enables the
 * command only for one connected IConnection. execute checks this again, then builds the dialog
 * through injection in a child context that holds the connection, so the dialog receives it by
 * type.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Named;

import java.text.MessageFormat;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.dialog.LibraryListDialog;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;

public class DisplayLibraryListHandler {

	/**
	 * Errors go to the shared Debug instance rather than to an injected log service.
	 */
	private Debug logger = Debug.getInstance();

	public DisplayLibraryListHandler() {
		// Empty constructor
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		boolean canExecute = false;

		if (selection.size() == 1) {
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof IConnection) {
				canExecute = ((IConnection) firstElement).isConnected();
			}
		}

		return canExecute;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection,
			IEclipseContext ctx) {
		IConnection connection = (IConnection) selection.getFirstElement();
		// These checks repeat the conditions of canExecute and report through notifications if
		// execute is reached anyway.
		if (connection == null) {
			Notifier.error(Messages.ui_handler_dsplibl_title, Messages.ui_handler_dsplibl_noconn);
		} else if (!connection.isConnected()) {
			Notifier.warn(Messages.ui_handler_dsplibl_title, Messages.ui_handler_dsplibl_notactive);
		} else {
			try {
				// The child context scopes the connection to this dialog and leaves ctx unchanged.
				IEclipseContext child = ctx.createChild();
				child.set(IConnection.class, connection);

				LibraryListDialog dlg = ContextInjectionFactory.make(LibraryListDialog.class, child);
				dlg.open();

				// The child context is disposed once open returns.
				child.dispose();
			} catch (Exception e) {
				// The user sees the raw exception message, while the log records the connection
				// name and the stack trace.
				Notifier.error("Issue processing library list", e.getMessage()); //$NON-NLS-1$
				logger.error(MessageFormat.format("Error showing library list for {0}.", connection.getName()), e); //$NON-NLS-1$
			}
		}
	}

}
