/*
 * Word detector for iledocs tags: a word starts with a backslash, @ or $ and continues with
 * letters or underscores, so a digit ends it.
 */
package synetia.ui.editor.cl.text;

import org.eclipse.jface.text.rules.IWordDetector;

public class TagWordDetector implements IWordDetector {
	
	public boolean isWordPart(char c) {
		if(Character.isUpperCase(c) || Character.isLowerCase(c) || c == '_') {
			return true;
		}
		return false;
	}

	public boolean isWordStart(char c) {
		if(c == '\\' || c == '@' || c == '$') {
			return true;
		}
		return false;
	}

}
