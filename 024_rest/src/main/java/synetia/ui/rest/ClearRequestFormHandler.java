/*
 * Menu handler that synchronously broadcasts the clear-form event with an empty string payload to
 * its subscribers.
 */
package synetia.ui.rest;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;

public class ClearRequestFormHandler
{

	@Inject
	private IEventBroker eventBroker;

	@Execute
	public void execute()
	{
		eventBroker.send(Events.CLEAR_FORM, "");
	}

}
