package synetia.ui.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.eclipse.e4.core.di.extensions.Preference;
import org.junit.jupiter.api.Test;

/**
 * Quit asks before exit by default: an injected Boolean preference that is missing arrives as
 * false, so the product's default preferences (004_part plugin_customization.ini) must hold it.
 */
class QuitHandlerTest {

	@Test
	void exitPromptIsOnByDefault() throws Exception {
		// The key is the field's @Preference nodePath, then "/", then its value. Renaming either
		// in QuitHandler has to be mirrored in the ini file.
		Preference preference = QuitHandler.class.getDeclaredField("prompOnExit").getAnnotation(Preference.class);
		Properties defaults = new Properties();
		// This path is relative, so the test must run from the 013_ui module directory.
		try (Reader in = new FileReader("../004_part/src/main/resources/plugin_customization.ini")) {
			defaults.load(in);
		}
		assertEquals("true", defaults.getProperty(preference.nodePath() + "/" + preference.value()));
	}
}
