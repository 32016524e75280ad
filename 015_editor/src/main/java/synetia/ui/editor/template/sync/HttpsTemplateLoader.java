/*
 * Loads templates from an https URI by opening a URL connection and giving the template service a
 * reader on its response stream, which it parses into templates.
 */
package synetia.ui.editor.template.sync;

import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;

import synetia.ui.editor.ITemplateLoader;
import synetia.ui.editor.ITemplateService;
import synetia.ui.editor.Template;

/**
 * Template loader for https uris
 * 
 *
 */
public class HttpsTemplateLoader implements ITemplateLoader {
	private ITemplateService service;

	public HttpsTemplateLoader(ITemplateService service) {
		this.service = service;
	}

	@Override
	public List<Template> load(URI uri) throws Exception {
		// Connection or read failures reach the caller unchanged.
		URLConnection connection = uri.toURL().openConnection();
		InputStreamReader inputStream = new InputStreamReader(connection.getInputStream());
		return service.deserialize(inputStream);
	}
	
	@Override
	public String getSupportedProtocol() {
		return "https";
	}
}
