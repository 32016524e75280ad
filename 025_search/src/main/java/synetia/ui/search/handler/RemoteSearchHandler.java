package synetia.ui.search.handler;

import jakarta.inject.Inject;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IActiveConnectionService;
import synetia.ui.search.RemoteSearchDialog;
import synetia.ui.search.RemoteSearchJob;
import synetia.ui.search.SearchResultPart;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.window.Window;

/**
 * Handler of the remote search command: asks for the search in a {@link RemoteSearchDialog}, shows the result part
 * and runs the query as a {@link RemoteSearchJob}; the job's listener then shows its result.
 */
public class RemoteSearchHandler {

	@Inject
	private IActiveConnectionService activeConnService;
	@Execute
	public void execute(IEclipseContext context, EPartService partService) {
		// Without an open connection there is nothing to search on, so the user is told and no
		// dialog opens.
		if (activeConnService.getActiveConnections().isEmpty()) {
			Notifier.info(Messages.search_dialog_title, Messages.search_dialog_error_noopenconn);
			return;
		}
		// Made through the context so the dialog gets its injected services.
		RemoteSearchDialog dialog = ContextInjectionFactory.make(RemoteSearchDialog.class, context);
		// Cancel ends here; no part is shown and no job is scheduled.
		if (dialog.open() != Window.OK) {
			return;
		}
		// The part must exist before the job ends: it receives the result's show event.
		MPart part = partService.findPart(SearchResultPart.PART_ID);
		// An existing result part is reused; it is created only when none is found.
		if (part == null) {
			part = partService.createPart(SearchResultPart.PART_ID);
		}
		partService.showPart(part, EPartService.PartState.VISIBLE);
		// execute returns at once; the search runs in the background.
		new RemoteSearchJob(dialog.getQuery()).schedule();
	}
}
