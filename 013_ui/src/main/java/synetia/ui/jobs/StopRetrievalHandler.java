/*
 * Stops job retrieval through the filter service; the command is enabled only while a retrieval is
 * running.
 */
package synetia.ui.jobs;

import jakarta.inject.Inject;

import synetia.ui.api.IJobFilterService;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class StopRetrievalHandler {
    @Inject
    private IJobFilterService filterService;

    @Execute
    public void execute() {
        filterService.stopRetrieval();
        // Requests a handler enablement update right after the state change, so this canExecute
        // and the start handler's can be re-evaluated.
        WorkspaceUtil.updateHandlerEnablement();
    }

    @CanExecute
    public boolean canExecute(MPart part) {
        return filterService.isRetrieving();
    }
}
