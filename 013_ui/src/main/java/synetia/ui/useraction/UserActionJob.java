/*
 * Runs a built user action command on a remote connection as a background job and reports the
 * result as a notification. run executes the command through the injected connection utilities.
 * Because run is on a worker thread, it then posts an info or error notification to the UI thread
 * with asyncExec. A failure is logged and returned as an ERROR status. The job family is the
 * connection name, so jobs can be found or cancelled per connection.
 */
package synetia.ui.useraction;

import jakarta.inject.Inject;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.Constants;
import synetia.ui.debug.Option;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.di.UISynchronize;

public class UserActionJob extends Job {

	private Debug logger = Debug.getInstance();
	
	/**
	 * Both injected fields must be set before the job is scheduled; run uses them directly.
	 */
	@Inject
	private IConnectionUtilities connectionUtilities;

	@Inject
	private UISynchronize sync;

	private IConnection connection;
	private String command;
	private String userActionName;

	public UserActionJob(IConnection connection, String userActionName, String command) {
		super(String.format(Messages.ui_useraction_job_name, command));
		this.connection = connection;
		this.userActionName = userActionName;
		this.command = command;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			connectionUtilities.executeRemoteCommand(connection, command);
			sync.asyncExec(new Runnable() {
				@Override
				public void run() {
					Notifier.info(
							Messages.ui_useraction_job_title,
							String.format(Messages.ui_useraction_job_success, userActionName));
				}
			});
		} catch (Exception e) {
			logger.error(Option.userActions, "The user action could not execute the command successfully. Command: " + command, e); //$NON-NLS-1$
			sync.asyncExec(new Runnable() {
				@Override
				public void run() {
					Notifier.error(
							Messages.ui_useraction_job_title,
							Messages.ui_useraction_job_error);
				}
			});
			return new Status(Status.ERROR, Constants.PLUGIN_ID, Messages.ui_useraction_job_error, e);
		}
		return Status.OK_STATUS;
	}

	@Override
	public boolean belongsTo(Object family) {
		// The family must be the connection name as a String; passing the IConnection itself never
		// matches.
		return connection.getName().equals(family);
	}
}
