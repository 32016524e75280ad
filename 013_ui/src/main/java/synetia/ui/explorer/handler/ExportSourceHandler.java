/*
 * Opens the export dialog, created by injection from the handler's context, when the explorer
 * selection is not empty.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.ui.dialog.ExportDialog;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeSelection;

public class ExportSourceHandler {

	@Inject private IEclipseContext context;

	public ExportSourceHandler() {
		// Empty constructor
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		// Always enabled; an empty selection is caught only in execute, which then returns
		// quietly.
		return true;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION)TreeSelection selection) {
		if (selection.isEmpty())
			return;

		// The selection is not handed over directly; the dialog is built from the injected context
		// alone.
		ExportDialog dialog = ContextInjectionFactory.make(ExportDialog.class, context);
		dialog.open();
	}

}
