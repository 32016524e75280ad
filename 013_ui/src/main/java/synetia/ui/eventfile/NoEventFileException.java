package synetia.ui.eventfile;

import synetia.i18n.Messages;

/**
 * This exception is thrown when an event file should be accessed but it does not exist.
 */
public class NoEventFileException extends RuntimeException {

	private static final long serialVersionUID = 427441213605983409L;

	/**
	 * The member name is inserted into the localized not-found message via String.format.
	 */
	public NoEventFileException(String name) {
		super(String.format(Messages.ui_eventf_notfound, name));
	}

}
