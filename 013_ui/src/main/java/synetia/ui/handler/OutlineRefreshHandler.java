/*
 * Posts an asynchronous event on the outline refresh topic; the payload object carries no data, so
 * subscribers react to the topic alone.
 */
package synetia.ui.handler;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;

public class OutlineRefreshHandler
{

  @Inject
  private IEventBroker eventBroker;

  @Execute
  public void execute()
  {
    eventBroker.post("synetia/ui/outline/refresh", new Object()); //$NON-NLS-1$
  }
}
