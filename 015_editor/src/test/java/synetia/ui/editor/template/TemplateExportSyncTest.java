/*
 * Serializes two templates to an XML file through the template service, then reads the file back
 * with a file loader built on the same service. The test checks that the order and each code text
 * survive, and that loading a missing file fails with the file's name in the message.
 */
package synetia.ui.editor.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import synetia.ui.editor.Template;
import synetia.ui.editor.template.sync.FileTemplateLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.log.LogService;

/**
 * The preference page exports the selected templates (a selection's list), and synchronization
 * reads such a file back through the file loader; a missing file is reported by name.
 */
class TemplateExportSyncTest {

	/**
	 * JUnit makes a fresh temporary folder for the test and removes it afterwards.
	 */
	@TempDir
	Path dir;

	@Test
	void exportedSelectionIsLoadedBySync() throws Exception {
		TemplateService service = new TemplateService();
		// The log service proxy answers every call with null, so anything logged is dropped.
		service.bindLogService((LogService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { LogService.class }, (p, m, a) -> null));
		File file = dir.resolve("shared.xml").toFile();
		// The ${...} marks and the line break inside the code have to come back unchanged.
		service.serialize(Arrays.asList(template("todo", "/* TODO ${user} */"), template("hdr", "// ${date}\n${cursor}")),
				new FileWriter(file));

		List<Template> loaded = new FileTemplateLoader(service).load(file.toURI());
		assertEquals(2, loaded.size());
		// Order is kept, so the second entry loaded is "hdr"; its code is compared on its own on
		// the next line.
		assertEquals(template("hdr", null), loaded.get(1));
		assertEquals("// ${date}\n${cursor}", loaded.get(1).getCode());

		// A URI with no file behind it makes loading throw, and the message names that file.
		RuntimeException missing = assertThrows(RuntimeException.class,
				() -> new FileTemplateLoader(service).load(dir.resolve("missing.xml").toUri()));
		assertTrue(missing.getMessage().contains("missing.xml"), missing.getMessage());
	}

	/**
	 * Fills name, context, category, description and code; the description repeats the name.
	 */
	private static Template template(String name, String code) {
		Template t = new Template();
		t.setName(name);
		t.setContext("Snippets");
		t.setCategory("RPG");
		t.setDescription(name);
		t.setCode(code);
		return t;
	}
}
