/*
 * Word rule that sets the keywords listed, comma-separated, under the keywords preference in the
 * bold Keyword colour, matching without regard to case.
 */
package synetia.ui.editor.cl.text;

import synetia.ui.editor.text.SimpleWordDetector;
import synetia.ui.themes.Colors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

public class KeywordRule extends WordRule {
	
	private IToken token = null;

	public KeywordRule(IPreferenceStore prefStore) {
		// Unlike the other word rules here, its default is Token.WHITESPACE, so any word the
		// detector reads but the list lacks is consumed instead of being offered to later rules.
		super(new SimpleWordDetector(), Token.WHITESPACE, true);
		if(token == null) {
			token = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Keyword), null, SWT.BOLD));
		}
		String[] strToken = prefStore.getString("synetia.ui.editor.cl.keywords").split(",");
		for (int i=0;i<strToken.length;i++) {
			addWord(strToken[i].trim() , token);
		}
	}
}
