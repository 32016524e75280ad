/*
 * Opens the search result view for one query. The query id comes from a command parameter. The
 * result part is then found, or created, and made visible. The id is posted on the event broker
 * for the result parts to pick up.
 */
package synetia.ui.search.handler;

import jakarta.inject.Inject;

import synetia.common.debug.Debug;
import synetia.ui.search.debug.Option;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Handler for showing the remote search results.
 */
public class ShowSearchResultHandler {
	private Debug logger = Debug.getInstance();
	
	@Inject
	private IEventBroker eventBroker;
	@Inject
	private EPartService partService;
	
	@Execute
	public void execute(ParameterizedCommand command) {
		// Get the query id argument.
		Object queryId = command.getParameterMap().get("synetia.ui.search.show.query.id");
		// Without the parameter, only a debug line is logged; no part is shown and nothing is
		// posted.
		if (queryId == null) {
			logger.debug(Option.search, "No query id for Remote Search result passed to handler.");
			return;
		}
		logger.debug(Option.search, "Showing Remote Search result for query " + queryId);
		
		// Show the result view
		showSearchResultPart();
		
		// Broadcast the query to all instances of the ResultPart
		eventBroker.post("synetia/ui/search/show", queryId);
	}

	private void showSearchResultPart() {
		MPart part = partService.findPart("synetia.ui.search.part.result");
		// A new part is created only when none exists yet, so an existing result part is reused.
		if (part == null) {
			part = partService.createPart("synetia.ui.search.part.result");
		}
		partService.showPart(part, EPartService.PartState.VISIBLE);
	}
}
