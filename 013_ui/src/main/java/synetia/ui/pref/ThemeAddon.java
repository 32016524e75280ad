package synetia.ui.pref;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;

import synetia.ui.themes.Colors;
import synetia.ui.themes.Theme;

/**
 * Reads the theme chosen on the appearance page (synetia.ui.appearance.theme, a Theme constant name)
 * and hands its id to the e4 theme engine and to the editor colors; injected again whenever the
 * preferences dialog stores a new value.
 */
public class ThemeAddon {

	@Inject
	@Optional
	public void applyTheme(@Preference(nodePath = "synetia.application", value = "synetia.ui.appearance.theme") String name,
			@Optional IThemeEngine engine) {
		// With no stored choice, the current theme stays.
		if (name == null || name.isEmpty())
			return;
		// valueOf needs the exact constant name and throws IllegalArgumentException for any other.
		Theme theme = Theme.valueOf(name);
		// Without a theme engine, only the editor colors follow the choice.
		if (engine != null)
			engine.setTheme(theme.id(), true);
		Colors.instance().setColorTheme(theme.id());
	}
}
