/*
 * Loads templates from an http URI by opening a URL connection and passing a reader on its stream
 * to the template service for parsing into templates.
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
 * Template loader for http uris
 * 
 *
 */
public class HttpTemplateLoader implements ITemplateLoader {
	private ITemplateService service;

	public HttpTemplateLoader(ITemplateService service) {
		this.service = service;
	}

	@Override
	public List<Template> load(URI uri) throws Exception {
		// Failures while connecting or reading are not caught here; they go to the caller.
		URLConnection connection = uri.toURL().openConnection();
		InputStreamReader inputStream = new InputStreamReader(connection.getInputStream());
		return service.deserialize(inputStream);
	}
	
	@Override
	public String getSupportedProtocol() {
		return "http";
	}
}
