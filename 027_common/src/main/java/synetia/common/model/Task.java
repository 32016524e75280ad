package synetia.common.model;

/**
 * A task tag (e.g. TODO) found in a source.
 */
public class Task {

	public String description;
	/** path of the member or stream file */
	public String source;
	/** input URI of the editor the task was found in */
	public String inputUri;
	/** line number, starting at 1 */
	public int line;

	/**
	 * Arguments are stored as given, with no check for null or a line below 1.
	 */
	public Task(String pDescription, String pSource, String pInputUri, int pLine) {
		this.description = pDescription;
		this.source = pSource;
		this.inputUri = pInputUri;
		this.line = pLine;
	}
}
