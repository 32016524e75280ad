package synetia.ui.api;

/**
 * One message of a compile event file (an ERROR record of EVFEVENT, or a line of an IFS event
 * file): the file it refers to by id, the line and column range, the severity and the message.
 */
public class EventFileEntry implements Comparable<EventFileEntry> {

	private EventFile eventFile;

	/**
	 * Id of the file within the owning event file, turned into a path by getQsysPath.
	 */
	private int fileId;

	private int line;

	private int columnStart;

	private int columnEnd;

	private String messageId;

	/**
	 * I (information), W (warning), E (error), S (severe) or T (terminal).
	 */
	private String severityCode;

	private int severityLevel;

	private String message;

	public EventFile getEventFile() {
		return eventFile;
	}

	public void setEventFile(EventFile eventFile) {
		this.eventFile = eventFile;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	/**
	 * The path of the file the entry refers to, as the owning event file maps the file id; null
	 * without an owning event file or for an unknown id.
	 */
	public String getQsysPath() {
		return eventFile == null ? null : eventFile.getFile(fileId);
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public int getColumnStart() {
		return columnStart;
	}

	public void setColumnStart(int columnStart) {
		this.columnStart = columnStart;
	}

	public int getColumnEnd() {
		return columnEnd;
	}

	public void setColumnEnd(int columnEnd) {
		this.columnEnd = columnEnd;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getSeverityCode() {
		return severityCode;
	}

	public void setSeverityCode(String severityCode) {
		this.severityCode = severityCode;
	}

	public int getSeverityLevel() {
		return severityLevel;
	}

	public void setSeverityLevel(int severityLevel) {
		this.severityLevel = severityLevel;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return line + ": " + messageId + " " + message;
	}

	/**
	 * By file path, then by line, so the entries of one file come together in line order.
	 */
	@Override
	public int compareTo(EventFileEntry other) {
		// String.valueOf turns a null path into "null", so an entry without a path sorts by that
		// text instead of throwing.
		int byPath = String.valueOf(getQsysPath()).compareTo(String.valueOf(other.getQsysPath()));
		// Integer.compare avoids the overflow that subtracting the lines could give.
		return byPath != 0 ? byPath : Integer.compare(line, other.line);
	}
}
