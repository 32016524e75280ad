package synetia.ui.editor.cl.text;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * Letters and hyphen inside a word; a word may also start with percent, slash or asterisk.
 */
public class RestrictiveWordDetector implements IWordDetector {
	
	public boolean isWordPart(char c) {
		if(Character.isLowerCase(c) || Character.isUpperCase(c) || c == '-') {
			return true;
		}
		return false;
	}

	public boolean isWordStart(char c) {
		if(Character.isLowerCase(c) || Character.isUpperCase(c) || c == '%' || c == '/' || c == '*') {
			return true;
		}
		return false;
	}

}
