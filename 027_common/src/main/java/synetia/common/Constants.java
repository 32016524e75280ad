package synetia.common;

/**
 * Constants shared by the editor bundles.
 */
public class Constants {

	/**
	 * Case in which content assist inserts keywords and built-in functions.
	 */
	public enum ContentAssistCase {
		/**
		 * Only these two cases exist; there is no mixed or unchanged case.
		 */
		lowercase, uppercase
	}
}
