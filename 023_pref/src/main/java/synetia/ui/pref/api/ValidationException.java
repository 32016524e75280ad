package synetia.ui.pref.api;

/**
 * Thrown by an {@link IValidator} for an invalid value; the message, which names the value where
 * it helps, is shown to the user.
 */
public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param value the rejected value, already part of the message
	 */
	public ValidationException(String message, String value) {
		// Only the message is kept, so it must already contain the value.
		super(message);
	}

	/**
	 * @param value the rejected value, already part of the message
	 */
	public ValidationException(String message, String value, Throwable cause) {
		// Only the message and cause are kept; the value must already be in the message.
		super(message, cause);
	}
}
