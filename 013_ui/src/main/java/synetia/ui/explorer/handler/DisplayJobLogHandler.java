/*
 * Shows the job log of a connection's command job in a dialog. canExecute enables the command for
 * a single connected connection. execute finds the connection by an optional command parameter
 * naming it, or, without one, takes the last used active connection. getMessages and getJobName
 * each look up the system's command jobs on their own, take the first one, and feed the message
 * lines and the job name into JobLogDialog.
 */
package synetia.ui.explorer.handler;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobLog;
import com.ibm.as400.access.QueuedMessage;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IActiveConnectionService;
import synetia.ui.dialog.JobLogDialog;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class DisplayJobLogHandler {

	@Inject private LogService logger;
	@Inject private IConnectionManager connectionManager;
	@Inject private IActiveConnectionService activeConnectionService;

	public DisplayJobLogHandler() {
		// Empty constructor
	}

	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		boolean canExecute = false;

		// Only exactly one selected element that is a connected IConnection enables the command;
		// multiple selections and other types disable it.
		if (selection.size() == 1) {
			Object firstElement = selection.getFirstElement();
			if (firstElement instanceof IConnection) {
				canExecute = ((IConnection) firstElement).isConnected();
			}
		}

		return canExecute;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Optional @Named("synetia.ui.command.joblog.connection") String connectionName) {
		IConnection connection = null;
		// The selection is not consulted here; without the parameter, the active connection
		// service decides.
		if (connectionName == null) {
			connection = activeConnectionService.getLastUsedActiveConnection();
		} else {
			connection = connectionManager.get(connectionName);
		}

		// A failure while reading messages or opening the dialog is only logged; the user sees no
		// notification.
		try {
			Collection<String> messages = getMessages(connection);
			JobLogDialog dialog = new JobLogDialog(shell, getJobName(connection), messages);
			dialog.open();
		} catch (Exception e) {
			logger.log(LogService.LOG_ERROR, "Error showing job log for " + connection.getName() + ".", e);
		}
	}

	private Collection<String> getMessages(IConnection connection) throws Exception {
		Collection<String> messages = new ArrayList<String>();
		DateFormat timefmt = new SimpleDateFormat("HH:mm:ss"); //$NON-NLS-1$

		Job[] jobs = connection.getSystem().getJobs(AS400.COMMAND);
		// With no command job the list stays empty, and the dialog still opens with no lines.
		if (jobs.length > 0) {
			JobLog jobLog = jobs[0].getJobLog();
			try {
			Enumeration<QueuedMessage> jobe = jobLog.getMessages();
			while (jobe.hasMoreElements()) {
				QueuedMessage msg = jobe.nextElement();
				Calendar date = msg.getDate();
				// Each line is the message time as HH:mm:ss, a space, then the message's toString,
				// for example "14:03:27 " followed by the text.
				messages.add(timefmt.format(date.getTime()) + " " + msg.toString()); //$NON-NLS-1$
			}
			return messages;
			} finally {
				// The job log is closed whether the enumeration finishes or throws.
				jobLog.close();
			}
		}
		return messages;
	}

	private String getJobName(IConnection connection) {
		Job[] jobs = connection.getSystem().getJobs(AS400.COMMAND);
		// Returns null when there is no command job, and also when the lookup returns a null
		// array.
		if (jobs == null || jobs.length == 0) {
			return null;
		}
		return jobs[0].toString();
	}

}
