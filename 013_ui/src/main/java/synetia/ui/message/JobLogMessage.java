package synetia.ui.message;

import java.util.Calendar;

/**
 * One message of a job log, as the messages loader takes it from a queued message.
 */
public class JobLogMessage {

	public Calendar date;

	public String id;

	/** Display text of the message type. */
	public String type;

	/** Message type code of the queued message. */
	public int typeId;

	public Integer severity;

	public String message;

	public String fromJob;

	public String fromLibrary;

	public String fromProgram;

	public String fromModule;

	public String fromProcedure;

	public String[] fromStatement;

	public String toLibrary;

	public String toProgram;

	public String toModule;

	public String toProcedure;

	public String[] toStatement;

	/** Message key; the next retrieval of the log starts after it. */
	public byte[] key;

	/**
	 * Returns the array itself, not a copy.
	 */
	public byte[] getKey() {
		return key;
	}

	@Override
	public String toString() {
		// Message id and text, separated by a space; a null part shows as "null".
		return id + " " + message;
	}
}
