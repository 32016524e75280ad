/*
 * Builds one shared color palette for the UI from the active Eclipse CSS theme. The constructor
 * asks the OSGi theme manager for the id of the theme on the current display and passes it to
 * setColorTheme. That method fills a JFace ColorRegistry with one RGB for each ColorDefinition
 * name, and get turns a definition into an SWT Color from that registry. instance creates the
 * palette on first use and returns the same one afterwards.
 */
package synetia.ui.themes;

import com.calnemex.common.util.ServiceUtils;

import org.eclipse.e4.ui.css.swt.theme.IThemeEngine;
import org.eclipse.e4.ui.css.swt.theme.IThemeManager;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class Colors {

	/**
	 * Shared instance, left null until the first call to instance.
	 */
	private static Colors colors;

	/**
	 * RGB constants used by all three palettes; setColorTheme reads the rgb field directly rather
	 * than through rgb().
	 */
	public enum Solarized {
		base03(0x00, 0x2b, 0x36), base02(0x07, 0x36, 0x42), base01(0x58, 0x6e, 0x75), base00(0x65, 0x7b, 0x83), base0(0x83,
				0x94, 0x96), base1(0x93, 0xa1, 0xa1), base2(0xee, 0xe8, 0xd5), base3(0xfd, 0xf6,
						0xe3), yellow(0xb5, 0x89, 0x00), orange(0xcb, 0x4b, 0x16), red(0xdc, 0x32, 0x2f), magenta(0xd3,
								0x36, 0x82), violet(0x6c, 0x71, 0xc4), blue(0x26, 0x8b, 0xd2), cyan(0x2a, 0xa1,
										0x98), green(0x41, 0x85, 0x99);

		final RGB rgb;

		private Solarized(int r, int g, int b) {
			this.rgb = new RGB(r, g, b);
		}

		public RGB rgb() {
			return rgb;
		}
	}

	/**
	 * Keys of the palette: each value's name() is the registry key, and every call to
	 * setColorTheme stores an RGB under every one of these names.
	 */
	public enum ColorDefinition {
		DefaultFont, DefaultBackground, PrintMargin, String, Code, Comment, Link, Html, Iledocs, IledocsBlock, Keyword, Function,
		Variable, Constant, CompilerDirective, ContentAssistReturnValue, SecondaryContent, Title, Alert,
		BackgroundHighlights
	}

	/**
	 * Plain foreground and background, used only by the classic palette.
	 */
	public enum Classic {
		Foreground(0x00, 0x00, 0x00), Background(0xff, 0xff, 0xff);

		final RGB rgb;

		private Classic(int r, int g, int b) {
			this.rgb = new RGB(r, g, b);
		}

		public RGB rgb() {
			return rgb;
		}
	}

	/**
	 * Maps ColorDefinition names to RGBs; a later put under the same name replaces the earlier
	 * value, so switching themes overwrites the whole palette.
	 */
	private ColorRegistry registry;

	public Colors() {
		registry = new ColorRegistry();
		// Any exception thrown while resolving the active theme id, such as a NullPointerException
		// from a null engine or theme, ends in the classic palette instead.
		try {
			IThemeManager themeManager = ServiceUtils.getOSGiService(getClass(), IThemeManager.class);
			IThemeEngine themeEngine = themeManager.getEngineForDisplay(Display.getCurrent());
			this.setColorTheme(themeEngine.getActiveTheme().getId());
		} catch (Exception e) {
			this.setColorTheme("Classic");
		}
	}

	/**
	 * Creates the palette lazily; theme changes made later must go through setColorTheme on this
	 * same instance for callers of get to see them.
	 */
	public static Colors instance() {
		if (colors == null)
			colors = new Colors();
		return colors;
	}

	/**
	 * Picks a palette by case-sensitive substring match on the theme id. An id containing "dark"
	 * wins even if it also contains "light", and any other id falls to the classic branch. For
	 * example, the Theme ids "synetia.ui.themes.dark" and "synetia.ui.themes.default" give the
	 * dark and classic palettes, and the constructor's fallback "Classic" also gives classic. A
	 * null id throws NullPointerException.
	 */
	public void setColorTheme(String pId) {
		if(pId.contains("dark")) {
			// define all colors for dark theme
			registry.put(ColorDefinition.DefaultFont.name(), Solarized.base0.rgb);
			registry.put(ColorDefinition.DefaultBackground.name(), Solarized.base03.rgb);
			registry.put(ColorDefinition.PrintMargin.name(), Solarized.base01.rgb);
	
			// syntax highlighting for dark theme
			registry.put(ColorDefinition.String.name(), Solarized.blue.rgb);
			registry.put(ColorDefinition.Code.name(), Solarized.base1.rgb);
			registry.put(ColorDefinition.Comment.name(), Solarized.base01.rgb);
			registry.put(ColorDefinition.Link.name(), Solarized.blue.rgb);
			registry.put(ColorDefinition.Html.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.Iledocs.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.IledocsBlock.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.Keyword.name(), Solarized.yellow.rgb);
			registry.put(ColorDefinition.Function.name(), Solarized.orange.rgb);
			registry.put(ColorDefinition.Variable.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.Constant.name(), Solarized.yellow.rgb);
			registry.put(ColorDefinition.CompilerDirective.name(), Solarized.magenta.rgb);
	
			// other elements for dark theme
			registry.put(ColorDefinition.ContentAssistReturnValue.name(), Solarized.orange.rgb);
			registry.put(ColorDefinition.SecondaryContent.name(), Solarized.base02.rgb);
			registry.put(ColorDefinition.Title.name(), Solarized.cyan.rgb);
			registry.put(ColorDefinition.BackgroundHighlights.name(), Solarized.base02.rgb);
		} else if (pId.contains("light")) {
			// define all colors for light theme
			registry.put(ColorDefinition.DefaultFont.name(), Solarized.base00.rgb);
			registry.put(ColorDefinition.DefaultBackground.name(), Solarized.base3.rgb);
			registry.put(ColorDefinition.PrintMargin.name(), Solarized.base1.rgb);
	
			// syntax highlighting for light theme
			registry.put(ColorDefinition.String.name(), Solarized.blue.rgb);
			registry.put(ColorDefinition.Code.name(), Solarized.base1.rgb);
			registry.put(ColorDefinition.Comment.name(), Solarized.base1.rgb);
			registry.put(ColorDefinition.Link.name(), Solarized.blue.rgb);
			registry.put(ColorDefinition.Html.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.Iledocs.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.IledocsBlock.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.Keyword.name(), Solarized.yellow.rgb);
			registry.put(ColorDefinition.Function.name(), Solarized.orange.rgb);
			registry.put(ColorDefinition.Variable.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.Constant.name(), Solarized.yellow.rgb);
			registry.put(ColorDefinition.CompilerDirective.name(), Solarized.magenta.rgb);
	
			// other elements for light theme
			registry.put(ColorDefinition.ContentAssistReturnValue.name(), Solarized.orange.rgb);
			registry.put(ColorDefinition.SecondaryContent.name(), Solarized.base2.rgb);
			registry.put(ColorDefinition.Title.name(), Solarized.cyan.rgb);
			registry.put(ColorDefinition.BackgroundHighlights.name(), Solarized.base2.rgb);			
		} else
		{
			// define all colors for classic theme
			registry.put(ColorDefinition.DefaultFont.name(), Classic.Foreground.rgb);
			registry.put(ColorDefinition.DefaultBackground.name(), Classic.Background.rgb);
			registry.put(ColorDefinition.PrintMargin.name(), Solarized.base1.rgb);
	
			// syntax highlighting for classic theme
			registry.put(ColorDefinition.String.name(), Solarized.blue.rgb);
			registry.put(ColorDefinition.Code.name(), Solarized.base1.rgb);
			registry.put(ColorDefinition.Comment.name(), Solarized.base1.rgb);
			registry.put(ColorDefinition.Link.name(), Solarized.blue.rgb);
			registry.put(ColorDefinition.Html.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.Iledocs.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.IledocsBlock.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.Keyword.name(), Solarized.yellow.rgb);
			registry.put(ColorDefinition.Function.name(), Solarized.orange.rgb);
			registry.put(ColorDefinition.Variable.name(), Solarized.violet.rgb);
			registry.put(ColorDefinition.Constant.name(), Solarized.yellow.rgb);
			registry.put(ColorDefinition.CompilerDirective.name(), Solarized.magenta.rgb);
	
			// other elements for classic theme
			registry.put(ColorDefinition.ContentAssistReturnValue.name(), Solarized.orange.rgb);
			// Secondary content matches the classic background, whereas the dark and light
			// palettes use base02 and base2.
			registry.put(ColorDefinition.SecondaryContent.name(), Classic.Background.rgb);
			registry.put(ColorDefinition.Title.name(), Solarized.cyan.rgb);
			registry.put(ColorDefinition.BackgroundHighlights.name(), Solarized.base2.rgb);
		}
		
		// Alert is the one color set outside the branches, so it is the same red in every palette.
		registry.put(ColorDefinition.Alert.name(), Solarized.red.rgb);
	}

	/**
	 * Returns the registry's Color for the definition's name; the registry owns that Color, so
	 * callers must not dispose it.
	 */
	public Color get(ColorDefinition color) {
		return registry.get(color.name());
	}

}
