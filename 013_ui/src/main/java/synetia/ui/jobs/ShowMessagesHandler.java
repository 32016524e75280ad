/*
 * Opens or reactivates a message view for an IBM i job. canExecute enables the command when the
 * selection holds at least one active Job; execute takes the first Job and the last-used
 * connection, looks for an open MessageView whose input URI matches that pair, and either brings
 * it to the front or schedules a background job that loads the view.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.Job;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IActiveConnectionService;
import synetia.ui.api.ConnectionRule;
import synetia.ui.message.MessageView;
import synetia.ui.message.ShowMessageViewJob;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.osgi.service.log.LogService;

/**
 * Wenn Objekt Job mit Status Aktiv ist, soll ein neuer MessageView Editor
 * ge√∂ffnet werden.
 * 
 */

public class ShowMessagesHandler {
	public static final String COMMAND_ID = "synetia.ui.command.message.show";
	@Inject
	protected LogService logger;

	@Inject
	protected IActiveConnectionService activeConnService;
	@Inject
	protected IConnectionManager connectionManager;

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		boolean atLeastOneJobSelected = false;
		for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
			Object selectedElement = iterator.next();
			if (!(selectedElement instanceof Job)) {
				continue;
			}
			try {
				Job job = (Job) selectedElement;
				// getStatus can throw; such an element is skipped by the empty catch and the
				// search goes on.
				if (!job.getStatus().equals("*ACTIVE")) {
					continue;
				}
				atLeastOneJobSelected = true;
				break;
			} catch (Exception e) {
				// nothing to do
			}
		}
		return atLeastOneJobSelected;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection,
			EPartService partService, IEclipseContext context) {
		// Takes the first Job element; without one, or without a connection, execute returns
		// without doing anything.
		Job job = getSelectedJob(selection);
		if (job == null) {
			return;
		}

		IConnection connection = activeConnService.getLastUsedActiveConnection();
		if (connection == null) {
			return;
		}

		byte[] lastMessageKey = null;
		MPart part = getPart(connection, job, partService);
		// Only an instantiated MessageView counts as open, and it is activated instead of a second
		// view being loaded.
		if (part != null && part.getObject() != null) {
			lastMessageKey = ((MessageView) part.getObject()).getLastMessageKey();
			partService.showPart(part, EPartService.PartState.ACTIVATE);
		} else {
			ShowMessageViewJob loader = new ShowMessageViewJob(connection, job, lastMessageKey);
			// Injection fills the loader's fields from the handler context before it runs, and the
			// rule keyed by the connection name is set before schedule so it applies from the
			// start.
			ContextInjectionFactory.inject(loader, context);
			loader.setRule(new ConnectionRule(connection.getName()));
			loader.schedule();
		}
	}

	private Job getSelectedJob(IStructuredSelection selection) {
		Job job = null;
		for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
			Object selectedElement = iterator.next();
			if (!(selectedElement instanceof Job)) {
				continue;
			}
			job = (Job) selectedElement;
			break;
		}
		return job;
	}

	protected MPart getPart(IConnection connection, Job job, EPartService partService) {
		String inputUri = composeInputUri(connection, job);
		Collection<MPart> parts = partService.getParts();
		for (MPart part : parts) {

			// Parts are matched by their synetia.editor.inputUri property; parts not yet created
			// or holding another type are passed over, and null means none matched.
			if (part.getProperties().containsKey("synetia.editor.inputUri")
					&& part.getProperties().get("synetia.editor.inputUri").equals(inputUri)) {
				if (part.getObject() == null) {
					continue;
				}
				if (!(part.getObject() instanceof MessageView)) {
					continue;
				}
				return part;
			}
		}
		return null;
	}

	protected String encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	private String composeInputUri(IConnection conn, Job job) {
		StringBuilder sb = new StringBuilder();
		sb.append("job");
		sb.append("://");
		sb.append(encode(conn.getName()));
		sb.append("/");
		sb.append(job.toString());
		return sb.toString();
	}
}
