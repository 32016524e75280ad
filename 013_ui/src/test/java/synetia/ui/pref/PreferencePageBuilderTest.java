/*
 * Builds a preference page from one node, finds its SWT widgets through their "preference" data
 * and checks what save writes to an in-memory EclipsePreferences store. The first test shows that
 * save writes nothing while any field fails validation. The second saves a password, builds a
 * fresh page on the same store and checks that the typed text comes back and that saving again
 * stores the same form.
 */
package synetia.ui.pref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import synetia.ui.pref.api.PasswordPreference;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;
import synetia.ui.pref.api.SelectionPreference;
import synetia.ui.pref.validation.NumberValidator;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/**
 * A built page stores a chosen level and a port under their ids; a value a validator rejects makes
 * the page invalid and keeps the whole page from being stored. Needs a display.
 */
class PreferencePageBuilderTest {

	@Test
	void savesFieldsUnlessAValidatorRejects() {
		Shell shell = new Shell(Display.getDefault());
		try {
			SelectionPreference level = new SelectionPreference();
			// With type Set and suggestions, the page is expected to render a CCombo, as the cast
			// below assumes; the initial value "error" must be one of the suggestions for the
			// combo's text check.
			level.setId("synetia.log.level").setName("Level").setValue("error").setType(Set.class);
			level.addSuggestion("debug");
			level.addSuggestion("error");
			Preference port = new Preference().setId("proxy.port").setName("Port").setValue("3128")
					.setType(Integer.class).addValidator(new NumberValidator(Set.of(3128, 8080)));
			PreferenceNode node = new PreferenceNode();
			node.setName("Logging");
			node.addPreference(level).addPreference(port);
			// The store starts with no keys, so the first page shows each preference's own value,
			// as the combo check confirms.
			EclipsePreferences store = new EclipsePreferences();

			PreferencePage page = new PreferencePageBuilder().buildPreferencePage(store, node, shell);
			CCombo combo = (CCombo) field(page, level);
			Text text = (Text) field(page, port);
			assertEquals("error", combo.getText());
			// Selecting through indexOf keeps the test independent of the order of the
			// suggestions.
			combo.select(combo.indexOf("debug"));
			text.setText("8080");
			assertTrue(page.isValid());
			page.save(store);
			assertEquals("debug", store.get("synetia.log.level", null));
			assertEquals("8080", store.get("proxy.port", null));

			combo.select(combo.indexOf("error"));
			// Only the port is invalid here, yet the reverted level must not be stored either: the
			// page is saved whole or not at all.
			text.setText("80a");
			assertFalse(page.isValid());
			page.save(store);
			assertEquals("debug", store.get("synetia.log.level", null));
			assertEquals("8080", store.get("proxy.port", null));
		} finally {
			shell.dispose();
		}
	}

	/** A saved password is shown as typed when the page opens again, and saving again keeps it. */
	@Test
	void passwordReadsBackAsTyped() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Preference password = new PasswordPreference().setId("proxy.password").setName("Password").setValue("")
					.setType(String.class);
			PreferenceNode node = new PreferenceNode();
			node.setName("Network");
			node.addPreference(password);
			EclipsePreferences store = new EclipsePreferences();
			PreferencePage page = new PreferencePageBuilder().buildPreferencePage(store, node, shell);
			((Text) field(page, password)).setText("s3cret");
			page.save(store);
			String saved = store.get("proxy.password", null);

			// A page rebuilt on the same store must read the saved value back into its text field.
			page = new PreferencePageBuilder().buildPreferencePage(store, node, shell);
			assertEquals("s3cret", ((Text) field(page, password)).getText());
			page.save(store);
			// The stored form is compared with itself rather than with "s3cret", so the test holds
			// for whatever encoding save uses, as long as saving again yields the same stored
			// value.
			assertEquals(saved, store.get("proxy.password", null));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Depth-first search down through every Composite for the control whose "preference" data is
	 * this very object (compared by identity, not by equals); returns null when no control carries
	 * it.
	 */
	private static Control field(Control control, Preference p) {
		if (control.getData("preference") == p)
			return control;
		if (control instanceof org.eclipse.swt.widgets.Composite)
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				Control found = field(child, p);
				if (found != null)
					return found;
			}
		return null;
	}
}
