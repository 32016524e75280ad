/*
 * Validates and stores a page's preference values by walking its control tree and handling each
 * widget tagged with a "preference" data entry; isValid reports whether all validators pass, and
 * save writes tagged widgets into the Eclipse preference store.
 */
package synetia.ui.pref;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import synetia.ui.pref.api.IValidator;
import synetia.ui.pref.api.PasswordPreference;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferencePage;
import synetia.ui.pref.api.ValidationException;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * This class represent a simple version of the PreferencePage class. It has no area of description, error messages ect.
 */

class SimplePreferencePage extends PreferencePage {

	public SimplePreferencePage(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public boolean isValid() {
		return validate(getChildren());
	}

	/**
	 * Depth-first walk: a tagged Text passes only if none of its preference's validators throws
	 * ValidationException, while check boxes and combos are not validated; nested composites are
	 * searched recursively and the first failure returns false at once.
	 */
	private boolean validate(Control[] widgets) {
		for (Control field : widgets) {
			Object data = field.getData("preference");
			if (data != null && field instanceof Text) {
				for (IValidator v : ((Preference) data).getValidators()) {
					try {
						v.validate(((Text) field).getText());
					} catch (ValidationException e) {
						return false;
					}
				}
			}
			if (field instanceof Composite && !validate(((Composite) field).getChildren())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void save(IEclipsePreferences preferences) {
		findPreferences(preferences, getChildren());
	}

	/**
	 * Two passes over the same widgets: the first runs validators of tagged Text fields and
	 * recurses into composites, and only if every validator at this level passed does the second
	 * pass save each tagged widget and recurse again.
	 */
	private void findPreferences(IEclipsePreferences preferences, Control[] widgets) {

		boolean valid = true;
		for (Control field : widgets) {

			Object data = field.getData("preference");
			if (data != null) {
				Preference pref = (Preference) data;
				// Validate
				for (IValidator v : pref.getValidators()) {
					if (field instanceof Text) {
						try {
							v.validate(((Text) field).getText());
						} catch (ValidationException e) {
							valid = false;
						}
					}
				}

			}

			if (field instanceof Composite) {
				findPreferences(preferences, ((Composite) field).getChildren());
			}
		}

		if (valid) {
			for (Control field : widgets) {
				Object data = field.getData("preference");
				if (data != null) {
					savePreference(preferences, (Preference) data, field);
				}
				if (field instanceof Composite) {
					findPreferences(preferences, ((Composite) field).getChildren());
				}
			}
		}
	}

	/**
	 * The widget kind chooses the store call: text as a string, a check box as a boolean, a combo
	 * as its shown text; other controls are skipped.
	 */
	private void savePreference(IEclipsePreferences preferences, Preference p, Control control) {
		if (control instanceof Text) {
			String value = ((Text) control).getText();
			// Passwords are stored as Base64 of their UTF-8 bytes, e.g. "ab" becomes "YWI=", and
			// PreferencePageBuilder decodes them when the page is built.
			if (p instanceof PasswordPreference) {
				try {
					value = Base64.getEncoder().encodeToString(value.getBytes("UTF8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException("UTF-8 is not supported on this machine.");
				}
			}
			preferences.put(p.getId(), value);
		} else if (control instanceof Button) {
			preferences.putBoolean(p.getId(), ((Button) control).getSelection());
		} else if (control instanceof CCombo) {
			preferences.put(p.getId(), ((CCombo) control).getText());
		}
	}

}
