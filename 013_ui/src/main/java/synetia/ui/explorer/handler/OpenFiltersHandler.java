/*
 * Opens the explorer's filter dialog. The dialog is built through ContextInjectionFactory from the
 * handler's injected Eclipse context, so that context supplies the dialog's own injected
 * dependencies.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.ui.explorer.filter.FilterDialog;
import synetia.ui.explorer.filter.FilterManager;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;

public class OpenFiltersHandler {

    @Inject
    private IEclipseContext context;
    @Inject
    private IEventBroker eventBroker;
    @Inject
    private FilterManager filterManager;

    @CanExecute
    public boolean canExecute(@Named("org.eclipse.ui.selection") ITreeSelection selection) {
        // The command is enabled for any selection, including an empty or null one.
        return true;
    }

    @Execute
    public void execute(@Named("activeShell") Shell shell) {
        FilterDialog dialog = ContextInjectionFactory.make(FilterDialog.class, this.context);
        dialog.open();
    }
}
