/*
 * Loads templates from a local file: it turns the file URI into a File, checks that it exists and
 * can be read, and passes a reader over it to the template service for parsing.
 * getSupportedProtocol names the scheme it handles.
 */
package synetia.ui.editor.template.sync;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.URI;
import java.util.List;

import synetia.i18n.Messages;
import synetia.ui.editor.ITemplateLoader;
import synetia.ui.editor.ITemplateService;
import synetia.ui.editor.Template;

/**
 * Loads template from {@code file://} URIs
 * 
 *
 */
public class FileTemplateLoader implements ITemplateLoader {
	private ITemplateService service;

	public FileTemplateLoader(ITemplateService service) {
		this.service = service;
	}

	@Override
	public List<Template> load(URI uri) throws Exception {
		// Assume that this is a file URI
		File templateFile = new File(uri);
		// Existence is checked before readability, so a missing file gets its own localized
		// message with the URI path filled in.
		if (!templateFile.exists()) {
			throw new RuntimeException(String.format(Messages.editor_template_loader_notexist, uri.getPath()));
		}
		if (!templateFile.canRead()) {
			throw new RuntimeException(String.format(Messages.editor_template_loader_noread, uri.getPath()));
		}
		Reader reader = new FileReader(templateFile);
		return service.deserialize(reader);
	}
	
	@Override
	public String getSupportedProtocol() {
		return "file";
	}

}
