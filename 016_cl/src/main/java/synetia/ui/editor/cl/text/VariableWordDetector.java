/*
 * Word detector for CL variables: a word must start with &, then takes letters, digits, _, &, @, $
 * or #.
 */
package synetia.ui.editor.cl.text;

import org.eclipse.jface.text.rules.IWordDetector;

public class VariableWordDetector implements IWordDetector {
	
	public boolean isWordPart(char c) {
		if(Character.isLetterOrDigit(c) || c=='_' || c=='&' || c=='@' || c=='$' || c=='#') {
			return true;
		}
		return false;
	}

	public boolean isWordStart(char c) {
		if(c == '&') {
			return true;
		}
		return false;
	}

}
