package synetia.common.model;

/**
 * The tasks of one editor.
 */
public class Tasklist {

	public String editorUri;
	/**
	 * Null until assigned; neither field has a default.
	 */
	public Task[] tasks;
}
