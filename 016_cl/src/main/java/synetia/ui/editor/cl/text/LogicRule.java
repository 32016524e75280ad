/*
 * Word rule that sets the words listed, comma-separated, under the logic preference in the same
 * bold Keyword colour as KeywordRule, ignoring case.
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

public class LogicRule extends WordRule {
	
	private IToken token = null;

	public LogicRule(IPreferenceStore prefStore) {
		// Unknown words get Token.UNDEFINED and are rolled back, so KeywordRule and VariableRule
		// can still try them.
		super(new SimpleWordDetector(), Token.UNDEFINED, true);
		if(token == null) {
			token = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Keyword), null, SWT.BOLD));
		}
		String[] strToken = prefStore.getString("synetia.ui.editor.cl.logic").split(",");
		for (int i=0;i<strToken.length;i++) {
			addWord(strToken[i].trim() , token);
		}
	}
}
