/*
 * Copies the path of the first selected remote object to the system clipboard as plain text. The
 * command is enabled only when the first selected element is a remote object, and any further
 * selected elements are ignored.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.common.model.IRemoteObject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public class CopyQualifiedNameHandler {

	@Inject
	private Display display;
	
	@CanExecute
	public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		Object firstElement = selection.getFirstElement();
		if (!(firstElement instanceof IRemoteObject)) {
			return false;
		}
		return true;
	}
	
    @Execute
	public void execute(@Optional @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection) {
		// Relies on canExecute having accepted the first element.
		IRemoteObject remoteObject = (IRemoteObject) selection.getFirstElement();
		String path = remoteObject.getPath();
		// A new clipboard is created on the injected display for each run. The path is its only
		// content, offered in text format.
		Clipboard cb = new Clipboard(display);
		TextTransfer textTransfer = TextTransfer.getInstance();
		cb.setContents(new Object[] { path }, new Transfer[] { textTransfer });
	}

}
