/*
 * Schedules a background load of new log messages for the job shown in the active message view,
 * starting after the view's last message key.
 */
package synetia.ui.message;

import com.ibm.as400.access.Job;

import synetia.common.model.IConnection;
import synetia.ui.api.ConnectionRule;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.osgi.service.log.LogService;

public class UpdateMessagesHandler {

	@Execute
	public void execute(MPart part, LogService logger, IEventBroker eventBroker) {
		// The part's object is assumed to be a MessageView; there is no null check here.
		MessageView view = (MessageView) part.getObject();
		IConnection connection = view.getConnection();
		Job job = view.getJob();
		byte[] lastMessageKey = view.getLastMessageKey();
		UpdateMessagesJob loader = new UpdateMessagesJob(connection, job, eventBroker, logger, lastMessageKey);
		// The connection rule serializes this load with other jobs that hold a rule for the same
		// connection name.
		loader.setRule(new ConnectionRule(connection.getName()));
		loader.schedule();
	}
}
