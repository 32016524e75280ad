/*
 * A word must start with a letter and may continue with letters, '_', '-', '$', '#' or '.', so
 * "a.b-c" is one word while a digit ends it.
 */
package synetia.ui.editor.text;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * Simple word detector for {@link WordRule}
 * 
 *
 */
public class SimpleWordDetector implements IWordDetector {

	@Override
	public boolean isWordPart(char c) {
		return Character.isLetter(c) ||
				c == '_' ||
				c == '-' ||
				c == '$' ||
				c == '#' ||
				c == '.';
	}

	@Override
	public boolean isWordStart(char c) {
		return Character.isLetter(c);
	}

}
