/*
 * Removes a library from a connection's listed libraries after the user confirms. canExecute
 * allows this only for a single selected library on a connection that does not show all libraries.
 * execute then changes the connection, saves it through the connection manager, and posts an event
 * carrying the connection and the library.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;

public class RemoveLibraryHandler {
    
    @Inject
    private IEventBroker eventBroker;
    
    @Inject
    private IConnectionManager connectionManager;
    
    @CanExecute
    public boolean canExecute(@Named (IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
        if (selection.size() == 1) {
            Object firstElement = selection.getFirstElement();
            if (firstElement instanceof IRemoteObject) {
                IRemoteObject object = (IRemoteObject)firstElement;
                
                // When the connection shows all libraries, the command is disabled even for a
                // library.
                if (object.getConnection().showAllLibraries()) {
                    return false;
                }
                if (((IRemoteObject)firstElement).getType() == IRemoteObject.Type.library) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    
    @Execute
    public void execute(@Named (IServiceConstants.ACTIVE_SHELL) Shell shell,
            @Named (IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
        // The cast relies on canExecute having limited the selection to one library.
        IRemoteObject library = (IRemoteObject)selection.getFirstElement();
        IConnection connection = library.getConnection();
        
        MessageDialog dialog = new MessageDialog(shell, Messages.common_dialog_confirm, null,
                String.format(Messages.ui_handler_remove_library_prompt, library.getName()),
                MessageDialog.QUESTION, new String[]{Messages.common_yes, Messages.common_no}, 0);
        // open returns the index of the pressed button, so 0 means the first button, Yes, which is
        // also the default.
        if (dialog.open() == 0) {
            connection.removeListedLibrary(library.getName());
            connectionManager.update(connection);
            
            // Subscribers receive the connection under IEventBroker.DATA and the removed library
            // under the "library" key.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(IEventBroker.DATA, connection);
            map.put("library", library);
            
            // post delivers the event asynchronously, after the connection has already been
            // updated.
            eventBroker.post("synetia/connection/listed/removed", map);
        }
    }

}
