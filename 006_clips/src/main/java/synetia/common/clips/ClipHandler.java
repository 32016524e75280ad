/*
 * Runs when a generated clip menu item is chosen and opens the clip stored in that item's
 * transient data.
 */
package synetia.common.clips;

import java.net.URL;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class ClipHandler {

	@Execute
	private void execute(MMenuItem item) {
		if(item.getTransientData().get("clip") != null) {
			Clip clip = (Clip) item.getTransientData().get("clip");
			String url = clip.url;
			// A null or blank url falls back to an embed address built from the clip id.
			if(clip.url == null || clip.url.trim().isEmpty()) {
				url = "https://youtube.com/embed/" + clip.id;
			}
			try {
				IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().createBrowser(null);
				browser.openURL(new URL(url));
			} catch (Exception e) {
				openWithClipViewer(url);
			}
		}
	}

	private void openWithClipViewer(String pUrl) {
		Shell shell = Display.getCurrent().getActiveShell();
		ClipViewer viewer = new ClipViewer(shell);
		// Non-blocking, so open returns at once and the address is then set on the open dialog.
		viewer.setBlockOnOpen(false);
		viewer.open();
		viewer.setURL(pUrl);		
	}

}
