package synetia.common;

/**
 * A remote object that an operation needs does not exist.
 */
public class ObjectNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must handle a missing object explicitly.
	 */
	public ObjectNotFoundException(String pMessage) {
		super(pMessage);
	}
}
