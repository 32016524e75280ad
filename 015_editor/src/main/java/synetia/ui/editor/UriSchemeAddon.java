package synetia.ui.editor;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;

import synetia.common.debug.Debug;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.urischeme.IUriSchemeProcessor;
import org.osgi.service.event.Event;

/**
 * Hands the URIs the desktop sends to the running program (SWT open-URL events, e.g. a link in
 * another program) to the URI scheme handlers of the plugin.xml files, such as
 * {@link EditUriSchemeHandler}.
 */
public class UriSchemeAddon {

	@Inject
	@Optional
	public void applicationStarted(@UIEventTopic(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE) Event event) {
		// UIEventTopic delivers on the UI thread, where Display.getCurrent() is not null. The
		// listener is registered once startup is complete.
		Display.getCurrent().addListener(SWT.OpenUrl, e -> {
			try {
				// A malformed URI or a handler failure is only logged, and that URL is dropped.
				IUriSchemeProcessor.INSTANCE.handleUri(new URI(e.text));
			} catch (URISyntaxException | CoreException ex) {
				Debug.getInstance().error("Could not open " + e.text, ex); //$NON-NLS-1$
			}
		});
	}
}
