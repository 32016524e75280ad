package synetia.ui.editor.pref;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import synetia.ui.editor.ITemplateService;
import synetia.ui.editor.Template;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Saving the Templates page keeps what a synchronization gave the service after the page was
 * built, and a template added and saved, then removed, stays removed (needs a display).
 */
class TemplatesPagePreferencePageTest {

	@Test
	void saveKeepsSynchronizedTemplates() throws Exception {
		List<Template> stored = new ArrayList<>(Arrays.asList(template("a")));
		ITemplateService service = (ITemplateService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ITemplateService.class }, (p, m, args) -> {
					// persist replaces the whole stored list, and get returns a copy, so the page
					// cannot change the stored list directly.
					if ("persist".equals(m.getName())) {
						stored.clear();
						stored.addAll((List<Template>) args[0]);
					}
					return "get".equals(m.getName()) ? new ArrayList<>(stored) : null;
				});
		Shell shell = new Shell(Display.getDefault());
		try {
			TemplatesPagePreferencePage page = new TemplatesPagePreferencePage(shell,
					new TemplatesPreferenceNode(service), service);
			// The page reads the templates here, before the synchronization below changes the
			// service.
			page.preShow();
			// what "Synchronize now" does on the other page
			service.persist(Arrays.asList(template("a"), template("b")));
			// Writing back only the list read at preShow would lose "b".
			page.save(null);
			assertEquals(Arrays.asList(template("a"), template("b")), stored);

			// what Add and then Remove do on this page, each followed by a save
			Field field = TemplatesPagePreferencePage.class.getDeclaredField("templates");
			field.setAccessible(true);
			// The page's own list is changed directly, as Add and Remove do.
			List<Template> templates = (List<Template>) field.get(page);
			templates.add(template("c"));
			page.save(null);
			// List.remove goes by equals, so a new template named "c" stands for the one added.
			templates.remove(template("c"));
			page.save(null);
			// After the second save, "c" must not come back into the stored list.
			assertEquals(Arrays.asList(template("a"), template("b")), stored);
		} finally {
			shell.dispose();
		}
	}

	private static Template template(String name) {
		Template t = new Template();
		t.setName(name);
		return t;
	}
}
