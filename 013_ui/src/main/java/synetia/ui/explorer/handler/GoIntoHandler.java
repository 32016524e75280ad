/*
 * Changes the explorer's input to the selected element by posting an event. canExecute limits this
 * to elements that can hold children: a connected connection, a library, a file whose attribute is
 * sourcefile, or a stream file that is a directory. run then puts the first selected element into
 * the event data.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.StreamFile;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.osgi.service.log.LogService;

public class GoIntoHandler {

	@Inject private IEventBroker eventBroker;

	@Inject private LogService logger;

	public GoIntoHandler() {}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) @Optional ITreeSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return false;
		}

		Object element = selection.getFirstElement();
		if (element == null) {
			return false;
		}

		if (element instanceof IConnection) {
			return ((IConnection)element).isConnected();
		} else if (element instanceof IRemoteObject) {
			IRemoteObject remoteObject = (IRemoteObject) element;

			if (remoteObject.getType() == IRemoteObject.Type.library) {
				return true;
			} else if (remoteObject.getType() == IRemoteObject.Type.file) {
				if (remoteObject.getAttribute() == IRemoteObject.Attribute.sourcefile) {
					return true;
				} else {
					return false;
				}
			} else if (remoteObject.getType() == IRemoteObject.Type.streamfile) {
				// This cast assumes that objects of type streamfile are StreamFile instances.
				if (((StreamFile)remoteObject).isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		}

		return false;
	}

	@Execute
	public void run(@Named(IServiceConstants.ACTIVE_SELECTION) TreeSelection selection) {
		if (selection != null) {
			Object element = selection.getFirstElement();
			Map<String, Object> map = new HashMap<String, Object>();
			// The key equals the value of IEventBroker.DATA, so subscribers receive the element as
			// the event's data.
			map.put("org.eclipse.e4.data", element); //$NON-NLS-1$
			eventBroker.post("synetia/ui/explorer/input/change", map); //$NON-NLS-1$
		}
	}

}
