/*
 * Shows the spooled files of a selected IBM i job. canExecute enables the command for any Job in
 * the selection, whatever its status; execute runs the command that shows the spool view, then
 * sends the connection name and the job's name, number and user on the topic synetia/spools/job.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.Job;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IActiveConnectionService;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.osgi.service.log.LogService;

public class ShowSpooledFilesHandler {
	@Inject
	protected IEventBroker eventBroker;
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
		// Stops at the first Job; a selection holding only other objects leaves the command
		// disabled.
		for (Iterator<?> iterator = selection.iterator(); iterator.hasNext();) {
			Object selectedElement = iterator.next();
			if (!(selectedElement instanceof Job)) {
				continue;
			}
			atLeastOneJobSelected = true;
			break;
		}
		return atLeastOneJobSelected;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection,
			EPartService partService, IEclipseContext context, ECommandService commandService) {
		Job job = getSelectedJob(selection);
		if (job == null) {
			return;
		}

		IConnection connection = activeConnService.getLastUsedActiveConnection();
		if (connection == null) {
			return;
		}

		// A failure to show the view is only logged and does not stop the event below from being
		// sent.
		final ParameterizedCommand command = commandService.createCommand("synetia.ui.command.showview.spools",
				null);
		try {
			command.executeWithChecks(null, null);
		} catch (Exception e) {
			logger.log(LogService.LOG_ERROR, "Could not active spooled file view.", e);
		}

		Map<String, Object> data = new HashMap<>();
		data.put("connection", connection.getName());
		data.put("jobname", job.getName());
		data.put("jobnumber", job.getNumber());
		data.put("username", job.getUser());

		// IEventBroker.send delivers synchronously, so subscribers have handled the map before
		// execute returns; they read these four keys.
		eventBroker.send("synetia/spools/job", data);
	}

	private Job getSelectedJob(IStructuredSelection selection) {
		// Returns the first Job element or null; execute treats null as nothing to do.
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
}
