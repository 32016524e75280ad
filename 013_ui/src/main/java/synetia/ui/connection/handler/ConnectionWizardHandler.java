/*
 * Opens the connection wizard in a dialog on the active shell, with the command enabled whatever
 * the selection.
 */
package synetia.ui.connection.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.ui.connection.wizard.ConnectionWizard;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class ConnectionWizardHandler {

	public static final String COMMAND_ID = "synetia.ui.command.newConnection";
	
	@Inject
	private IEclipseContext context;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		return true;
	}

	@Execute
	public void run(@Named("activeShell") Shell shell) {
		// Building the wizard with make instead of new fills its injected services, such as the
		// connection manager and product registry, before the dialog calls addPages.
		ConnectionWizard wizard = ContextInjectionFactory.make(ConnectionWizard.class, context);
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.open();
	}
}
