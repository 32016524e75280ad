/*
 * Decides which characters begin and continue a word: letters do both, '%', '/' and '*' may only
 * start one, and '-' and '_' may only follow.
 */
package synetia.ui.editor.text;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * Extra restrictive word detector for {@link WordRule} (allow dash)
 * 
 *
 */
public class RestrictiveWordDetector implements IWordDetector {

	@Override
	public boolean isWordPart(char c) {
		return Character.isLowerCase(c) ||
				Character.isUpperCase(c) ||
				c == '-' ||
				c == '_';
	}

	@Override
	public boolean isWordStart(char c) {
		return Character.isLowerCase(c) ||
				Character.isUpperCase(c) ||
				c == '%' ||
				c == '/' ||
				c == '*';
	}

}
