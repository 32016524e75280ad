/*
 * Command handler that is always enabled and, when run, posts an event asking the explorer to
 * switch its top level; the event carries only a new placeholder object.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;

public class ToggleFilesystemHandler {
    @Inject private IEventBroker eventBroker;

    @Inject
    @Preference(nodePath = "synetia.application/explorer")
    private IEclipsePreferences prefs;

    @CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) { return true; }

    /**
     * The post is asynchronous, and the handler changes no state of its own; only subscribers to
     * this topic do the switching.
     */
    @Execute
    public void execute(){
        //fire event to switch the top level of the explorer
        eventBroker.post("synetia/ui/explorer/toplevel/switch", new Object());
    }
}
