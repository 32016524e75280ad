/*
 * Handler that starts the message retriever of the active message view. It is enabled only while
 * that view is not already retrieving.
 */
package synetia.ui.message;

import synetia.ui.api.WorkspaceUtil;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public class StartRetrievalHandler {

	@Execute
	public void execute(MPart part) {
		// The view may not be created yet, and then there is nothing to start.
		if (part.getObject() == null) {
			return;
		}
		MessageView view = (MessageView) part.getObject();
		view.startRetriever();
		
		// Re-checks handler enablement so that start is disabled and stop is enabled.
		WorkspaceUtil.updateHandlerEnablement();
	}

	@CanExecute
	public boolean canExecute(MPart part) {
		if (part.getObject() == null) {
			return false;
		}
		MessageView view = (MessageView) part.getObject();
		return !view.isRetrieving();
	}
}
