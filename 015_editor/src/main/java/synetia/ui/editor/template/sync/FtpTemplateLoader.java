/*
 * Loads templates from an ftp URI by opening a connection through the JDK URL handler and handing
 * a reader on its input stream to the template service, which parses it into templates.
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
 * Template loader for {@code ftp://} URIs
 * 
 *
 */
public class FtpTemplateLoader implements ITemplateLoader {
	private ITemplateService service;

	public FtpTemplateLoader(ITemplateService service) {
		this.service = service;
	}

	@Override
	public List<Template> load(URI uri) throws Exception {
		// Any failure to connect or read goes to the caller unchanged.
		URLConnection connection = uri.toURL().openConnection();
		InputStreamReader inputStream = new InputStreamReader(connection.getInputStream());
		return service.deserialize(inputStream);
	}
	
	@Override
	public String getSupportedProtocol() {
		return "ftp";
	}

}
