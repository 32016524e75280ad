package synetia.ui.pref.api;

/**
 * Is implemented by a Class that is able to validate a String.
 */
public interface IValidator {
	/**
	 * Validates the value, a value that is invalid throws an exception of type
	 * {@link ValidationException}.
	 * 
	 * @param value
	 *            the value to test
	 * @throws ValidationException
	 *             thrown on validation errors
	 */
	void validate(String value) throws ValidationException;
}
