/*
 * Opens the source file creation wizard in a WizardDialog on the active shell.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.ui.explorer.wizard.SourceFileWizard;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class SourceFileWizardHandler {
	
	@Inject
	private IEclipseContext context;
	
	@Inject
	private ESelectionService selectionService; 
	
	/**
	 * Enabled for any selection, including none.
	 */
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		return true;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		// The wizard is created by injection from the handler's context and then given the
		// selection service so it can read the current tree selection.
		SourceFileWizard wizard = ContextInjectionFactory.make(SourceFileWizard.class, context);
		// adding tree selection into wizard
		wizard.setSelectionService(selectionService);
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.open();
	}
	
}
