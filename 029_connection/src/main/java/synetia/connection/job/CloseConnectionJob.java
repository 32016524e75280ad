/*
 * Builds a job named from Messages.closeconn_job_name; run ignores the progress monitor, calls
 * disconnect on the injected connection once and returns OK_STATUS, so a failure shows only if
 * disconnect throws.
 */
package synetia.connection.job;

import jakarta.inject.Inject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import synetia.common.model.IConnection;
import synetia.i18n.Messages;

/**
 * Disconnects the injected connection in the background.
 */
public class CloseConnectionJob extends Job {

	@Inject
	private IConnection connection;

	public CloseConnectionJob() {
		super(Messages.closeconn_job_name);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		connection.disconnect();
		return Status.OK_STATUS;
	}
}
