/*
 * Handles a command by synchronously sending the event topic synetia/ui/jobs/collapse/all, with no
 * properties, through the injected EventAdmin.
 */
package synetia.ui.jobs;

import jakarta.inject.Inject;

import java.util.HashMap;

import org.eclipse.e4.core.di.annotations.Execute;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class CollapseAllHandler
{
   @Inject
   private EventAdmin eventAdmin;

   @Execute
   public void execute()
   {
      this.eventAdmin.sendEvent(new Event("synetia/ui/jobs/collapse/all", new HashMap<>()));
   }
}
