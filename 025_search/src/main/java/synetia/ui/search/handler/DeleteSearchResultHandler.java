/*
 * Posts a placeholder object asynchronously on "synetia/ui/search/remove"; the handler keeps no
 * state.
 */
package synetia.ui.search.handler;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;

public class DeleteSearchResultHandler {

	@Inject
	private IEventBroker eventBroker;

	@Execute
	public void execute() {
		eventBroker.post("synetia/ui/search/remove", new Object());
	}
}
