/*
 * Reads the messages of a job's log from the system behind a connection and appends them to a list
 * supplied by the caller. With a last message key it starts the listing at that key, and without
 * one it reads from the start. Each queued message is copied field by field into a JobLogMessage,
 * and its numeric type is turned into a localized label. The log is always closed, and any failure
 * is rethrown unchecked to whoever runs this Runnable.
 */
package synetia.ui.message;

import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobLog;
import com.ibm.as400.access.QueuedMessage;

import java.util.Enumeration;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.i18n.Messages;

/**
 * Loads the job log messages of a job into a list.
 */
public class MessagesLoader implements Runnable {
	/**
	 * The caller's list, filled in place; nothing is cleared first.
	 */
	private List<JobLogMessage> messages;
	private IConnection connection;
	private byte[] lastMessageKey;
	private Job job;
	
	public MessagesLoader(List<JobLogMessage> messages, IConnection connection, Job job, byte[] lastMessageKey){
		this.messages = messages;
		this.connection = connection;
		this.job = job;
		this.lastMessageKey = lastMessageKey;
	}
	
	@Override
	public void run() {
		try {
			// Create a JobLog for the job
			JobLog log = new JobLog(connection.getSystem(), job.getName(), job.getUser(), job.getNumber());
			try {
			
			// Null means no starting key is set, so the whole log is listed.
			if ( lastMessageKey != null ){
				log.setStartingMessageKey(lastMessageKey);
			}
			
			// Asks the server to fetch these attributes with the listing, so the getters used
			// below have data.
			log.addAttributeToRetrieve(JobLog.MESSAGE);
			log.addAttributeToRetrieve(JobLog.MESSAGE_HELP_WITH_REPLACEMENT_DATA_AND_FORMATTING_CHARACTERS);
			log.addAttributeToRetrieve(JobLog.RECEIVING_MODULE_NAME);
			log.addAttributeToRetrieve(JobLog.RECEIVING_PROCEDURE_NAME);
			log.addAttributeToRetrieve(JobLog.RECEIVING_PROGRAM_NAME);
			log.addAttributeToRetrieve(JobLog.RECEIVING_STATEMENT_NUMBERS);
			log.addAttributeToRetrieve(JobLog.RECEIVING_TYPE);
			log.addAttributeToRetrieve(JobLog.REQUEST_LEVEL);
			log.addAttributeToRetrieve(JobLog.REQUEST_STATUS);
			log.addAttributeToRetrieve(JobLog.SENDER_TYPE);
			log.addAttributeToRetrieve(JobLog.SENDING_MODULE_NAME);
			log.addAttributeToRetrieve(JobLog.SENDING_PROCEDURE_NAME);
			log.addAttributeToRetrieve(JobLog.SENDING_PROGRAM_NAME);
			log.addAttributeToRetrieve(JobLog.SENDING_STATEMENT_NUMBERS);
			log.addAttributeToRetrieve(JobLog.SENDING_USER_PROFILE);
			log.load();

			Enumeration<QueuedMessage> messagesEnum = log.getMessages();

			while(messagesEnum.hasMoreElements()){
				QueuedMessage queuedMessage = messagesEnum.nextElement();
				JobLogMessage message = new JobLogMessage();
				message.date = queuedMessage.getDate();
				message.fromProgram = queuedMessage.getFromProgram();
				message.fromModule = queuedMessage.getSendingModuleName();
				message.fromProcedure = queuedMessage.getSendingProcedureName();
				message.fromStatement = queuedMessage.getSendingStatementNumbers();
				message.id = queuedMessage.getID();
				message.message = queuedMessage.getText();
				message.severity = queuedMessage.getSeverity();
				message.type = getMessageTypeDescription(queuedMessage.getType());
				message.typeId = queuedMessage.getType();
				message.toProgram = queuedMessage.getReceivingProgramName();
				message.toModule = queuedMessage.getReceivingModuleName();
				message.toProcedure = queuedMessage.getReceivingProcedureName();
				message.toStatement = queuedMessage.getReceiverStatementNumbers();
				message.key = queuedMessage.getKey();
				// Composed as name/user/number, the usual qualified job form.
				message.fromJob = queuedMessage.getFromJobName() + "/" + queuedMessage.getUser() + "/" + queuedMessage.getFromJobNumber(); 
				messages.add(message);
			}
			} finally {
				// Closed even when loading or copying fails, so the listing is released on every
				// path.
				log.close();
			}
		} catch (Exception e) {
			// Wrapped because run cannot throw checked exceptions; the thread running it receives
			// the failure.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Maps the message type codes to localized labels; an unknown code gives an empty string,
	 * while typeId keeps the raw code.
	 */
	private String getMessageTypeDescription(int type){
		switch (type) {
		case AS400Message.COMPLETION:
			return Messages.ui_message_completion;
		case AS400Message.DIAGNOSTIC:
			return Messages.ui_message_diagnostic;
		case AS400Message.INFORMATIONAL:
			return Messages.ui_message_info;
		case AS400Message.INQUIRY:
			return Messages.ui_message_inquiry;
		case AS400Message.SENDERS_COPY:
			return Messages.ui_message_senderscopy;
		case AS400Message.REQUEST:
			return Messages.ui_message_request;
		case AS400Message.REQUEST_WITH_PROMPTING:
			return Messages.ui_message_requestwithprompting;
		case AS400Message.NOTIFY:
			return Messages.ui_message_notify;
		case AS400Message.ESCAPE:
			return Messages.ui_message_escape;
		case AS400Message.NOTIFY_NOT_HANDLED:
			return Messages.ui_message_notifynothandled;
		case AS400Message.ESCAPE_NOT_HANDLED:
			return Messages.ui_message_escapenothandled;
		case AS400Message.REPLY_NOT_VALIDITY_CHECKED:
			return Messages.ui_message_replynotvaliditychecked;
		case AS400Message.REPLY_VALIDITY_CHECKED:
			return Messages.ui_message_replyvaliditychecked;
		case AS400Message.REPLY_MESSAGE_DEFAULT_USED:
			return Messages.ui_message_replymessagedefaultused;
		case AS400Message.REPLY_SYSTEM_DEFAULT_USED:
			return Messages.ui_message_replysystemdefaultused;
		case AS400Message.REPLY_FROM_SYSTEM_REPLY_LIST:
			return Messages.ui_message_replyfromsystemreplylist;
		}
		return "";
	}

}
