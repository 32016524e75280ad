/*
 * Posts an empty payload on the explorer collapse topic, leaving the collapsing to whatever
 * subscribes to it.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;

public class CollapseHandler {

	@Inject
	private IEventBroker eventBroker;
	
	@Execute
	public void execute() {
		eventBroker.post("synetia/ui/explorer/collapse", new Object()); 
	}

}
