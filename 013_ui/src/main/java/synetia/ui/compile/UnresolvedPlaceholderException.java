/*
 * Unchecked exception that carries only a message text, so methods can throw it without declaring
 * it.
 */
package synetia.ui.compile;

public class UnresolvedPlaceholderException extends RuntimeException {
	private static final long serialVersionUID = -1766075608987695769L;

	public UnresolvedPlaceholderException(String message) {
		super(message);
	}
}
