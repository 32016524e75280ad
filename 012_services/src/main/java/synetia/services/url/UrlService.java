package synetia.services.url;

import synetia.services.api.IUrlService;

import org.eclipse.swt.program.Program;

/**
 * Opens a URL with the program the desktop has registered for it, usually the web browser.
 */
public class UrlService implements IUrlService {

	@Override
	public void open(String url) {
		// The desktop chooses the program by the URL's scheme.
		Program.launch(url);
	}
}
