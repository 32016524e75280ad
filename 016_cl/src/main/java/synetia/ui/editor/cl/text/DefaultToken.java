/*
 * Token carrying a text attribute in the theme's DefaultFont colour, with no background or style
 * set.
 */
package synetia.ui.editor.cl.text;

import synetia.ui.themes.Colors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.Token;

public class DefaultToken extends Token {

	public DefaultToken() {
		super(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.DefaultFont)));
	}
}
