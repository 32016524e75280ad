/*
 * Background job that reads further job log messages from a given message key and publishes them
 * as an event. run fills a list through MessagesLoader and sends it to subscribers under the topic
 * for retrieved messages, with the job and connection as strings so listeners can pick out their
 * own view. On failure the error is logged and returned as the job status, and no event is sent.
 */
package synetia.ui.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.i18n.Messages;
import synetia.ui.Constants;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.log.LogService;

public class UpdateMessagesJob extends Job {

	private IConnection connection;
	private com.ibm.as400.access.Job job;
	private IEventBroker eventBroker;
	private LogService logger;
	/**
	 * Start point for the loader; messages up to this key are assumed to be shown already.
	 */
	private byte[] lastMessageKey;

	public UpdateMessagesJob(IConnection connection, com.ibm.as400.access.Job job, IEventBroker eventBroker, LogService logger, byte[] lastMessageKey) {
		super(String.format(Messages.ui_message_update_title, job.toString()));
		this.connection = connection;
		this.job = job;
		this.eventBroker = eventBroker;
		this.logger = logger;
		this.lastMessageKey = lastMessageKey;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			List<JobLogMessage> messages = new ArrayList<>();
			MessagesLoader messagesLoader = new MessagesLoader(messages, connection, job, lastMessageKey);
			messagesLoader.run();
			// The keys job, connection and messages form the event payload that subscribers read.
			Map<String, Object> data = new HashMap<>();
			data.put("job", job.toString());
			data.put("connection", connection.getName());
			data.put("messages", messages);
			// send delivers the event synchronously, so subscribers have handled it before this
			// job returns OK.
			eventBroker.send("synetia/ui/jobs/messages/retrieved", data);
			return Status.OK_STATUS;
		} catch (Exception e) {
			// The logged line holds only the job name; the exception goes into the returned
			// status.
			logger.log(LogService.LOG_ERROR, "Could not get messages for job " + job.toString());
			return new Status(IStatus.ERROR, Constants.PLUGIN_ID, e.getMessage(), e);
		}
	}

	@Override
	public boolean belongsTo(Object family) {
		return connection.getName().equals(family);
	}
	
}
