package synetia.ui.help;

import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Widget;

import synetia.common.debug.Debug;
import synetia.ui.debug.Option;

/**
 * Stand-in for the help system, which is another program that this application does not ship:
 * a widget given a help id asks for that topic on F1, and a request for a topic is only logged.
 */
public class HelpService implements EHelpService {

	static final String HELP_KEY = "synetia.ui.help.id"; //$NON-NLS-1$

	/**
	 * Only logs the id; EHelpService displays that help topic.
	 */
	@Override
	public void displayHelp(String contextId) {
		Debug.getInstance().info(Option.debug, "Help requested: " + contextId); //$NON-NLS-1$
	}

	/** No help content is installed with this stand-in. */
	@Override
	public boolean hasHelp(String contextId) {
		return false;
	}

	@Override
	public void setHelp(Object widget, String helpContextId) {
		if (widget instanceof Widget && !((Widget) widget).isDisposed()) {
			Widget w = (Widget) widget;
			w.setData(HELP_KEY, helpContextId);
			w.addListener(SWT.Help, event -> displayHelp(helpContextId));
		}
	}
}
