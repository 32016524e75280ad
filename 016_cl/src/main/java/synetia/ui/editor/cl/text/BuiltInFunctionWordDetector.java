package synetia.ui.editor.cl.text;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * Built-in functions start with a percent sign followed by letters, as in %SST or %TRIM.
 */
public class BuiltInFunctionWordDetector implements IWordDetector {

	public boolean isWordPart(char c) {
		// Letters only, so a digit or an underscore ends the word.
		return Character.isLetter(c);
	}

	public boolean isWordStart(char c) {
		return c == '%';
	}

}
