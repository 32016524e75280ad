/*
 * Enables a close command only when exactly one connected connection is selected, and runs it by
 * scheduling a close job built through dependency injection. The job is made from the handler's
 * injected context plus an extra one-off context that supplies the chosen connection as its
 * IConnection value.
 */
package synetia.ui.connection.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import synetia.common.model.IConnection;
import synetia.connection.job.CloseConnectionJob;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;

@SuppressWarnings("restriction")
public class CloseConnectionHandler {

	@Inject
	private IEclipseContext context;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		boolean canExecute = false;
		if (selection.size() == 1) {
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof IConnection) {
				// The result is the connection's own connected state, so a disconnected
				// connection, a non-connection element or a multi-selection leaves the command
				// disabled.
				return ((IConnection) firstElement).isConnected();
			}
		}
		return canExecute;
	}

	@Execute
	public void run(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		Object element = selection.getFirstElement();
		// Only the first selected element is used; a null or non-connection element makes the call
		// do nothing.
		if (element != null && element instanceof IConnection) {
			IConnection conn = (IConnection) element;
			IEclipseContext additionalContext = EclipseContextFactory.create();
			additionalContext.set(IConnection.class, conn);
			CloseConnectionJob job = ContextInjectionFactory.make(CloseConnectionJob.class, context, additionalContext);
			job.schedule();
		}

	}


}
