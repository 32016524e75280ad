package synetia.common.debug;

/**
 * Not thrown; logged with a message to record where it was created.
 */
public class SyneTiaTraceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Created only for its stack trace; the message is optional.
	 */
	public SyneTiaTraceException() {
		super();
	}

	public SyneTiaTraceException(String pMessage) {
		super(pMessage);
	}
}
