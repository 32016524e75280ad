package synetia.ui.editor.text;

import synetia.ui.themes.Colors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.Token;

/**
 * Default text token for not recognized words
 * 
 *
 */
public class DefaultToken extends Token {


	/**
	 * Create with default color
	 */
	public DefaultToken() {
		// The color is read once, when the token is built, so a later theme change does not
		// recolor an existing token.
		super(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.DefaultFont)));
	}

}
