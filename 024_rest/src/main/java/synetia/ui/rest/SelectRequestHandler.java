/*
 * Handles a menu item by reading the HttpRequest stored under "request" in its transient data and
 * sending it synchronously on the request-select topic RestView listens to. A missing item or
 * request does nothing.
 */
package synetia.ui.rest;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuItem;

public class SelectRequestHandler {

	@Inject
	private IEventBroker eventBroker;

	@Execute
	public void execute(@Optional MMenuItem menuItem) {
		// select and notify the given request
		HttpRequest request = null;
		if (menuItem != null) {
			request = (HttpRequest) menuItem.getTransientData().get("request");
		}
		if (request == null) {
			return;
		}
		eventBroker.send("synetia/ui/rest/request/select", request);
	}

}
