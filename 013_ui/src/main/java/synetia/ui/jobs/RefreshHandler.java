/*
 * Refreshes job filters through the filter service against the last-used active connection. A
 * toolbar item refreshes every filter listed for that connection, while any other trigger
 * refreshes only the selected elements; both paths end in one loop that runs under a busy cursor.
 */
package synetia.ui.jobs;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

import synetia.services.api.IActiveConnectionService;
import synetia.ui.api.IJobFilterService;
import synetia.ui.api.JobFilter;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Shell;

public class RefreshHandler {
    @Inject
    private IJobFilterService filterService;
    @Inject
    private IActiveConnectionService fACService;

    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection) {
        // Enabled only while a last-used active connection exists; the selection is injected but
        // not consulted.
        return fACService.getLastUsedActiveConnection() != null ? true : false;
    }

    @Execute
    public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
            @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection, MUIElement item) {
        if (item instanceof MToolItem) {
            // From the toolbar the connection's whole filter list is refreshed, so no selection is
            // needed.
            updateSelectedFilters(shell, filterService.listJobFilters(fACService.getLastUsedActiveConnection()));
        } else {
            updateSelectedFilters(shell, selection.toList());
        }
    }

    private void updateSelectedFilters(Shell shell, final List<?> filters) {
        BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {

            @Override
            public void run() {
                // BusyIndicator runs this synchronously on the UI thread; entries that are not
                // JobFilter are skipped, and an empty list does nothing.
                filters.forEach(filter -> {
                    if (filter instanceof JobFilter) {
                        filterService.refresh((JobFilter) filter);
                    }
                });
            }
        });
    }
}
