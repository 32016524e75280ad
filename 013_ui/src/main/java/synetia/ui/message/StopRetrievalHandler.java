/*
 * Handler that stops the message retriever of the active message view. It is enabled only while
 * that view is retrieving.
 */
package synetia.ui.message;

import synetia.ui.api.WorkspaceUtil;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class StopRetrievalHandler {

	@Execute
	public void execute(MPart part) {
		// With no view object there is no retriever to stop.
		if (part.getObject() == null) {
			return;
		}
		MessageView view = (MessageView) part.getObject();
		view.stopRetriever();
		
		// Refreshes enablement so that the start handler becomes available again.
		WorkspaceUtil.updateHandlerEnablement();
	}

	@CanExecute
	public boolean canExecute(MPart part) {
		if (part.getObject() == null) {
			return false;
		}
		MessageView view = (MessageView) part.getObject();
		return view.isRetrieving();
	}
}
