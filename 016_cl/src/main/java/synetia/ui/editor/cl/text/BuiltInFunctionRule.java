/*
 * Word rule that colours built-in function names, read as a comma-separated list from the given
 * preference store, in italics with the theme's Function colour; matching ignores case.
 */
package synetia.ui.editor.cl.text;

import synetia.ui.themes.Colors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

public class BuiltInFunctionRule extends WordRule {
	
	private IToken token = null;

	public BuiltInFunctionRule(IPreferenceStore prefStore) {
		// Token.UNDEFINED as the default makes words not in the list roll back, so later rules can
		// still try them.
		super(new BuiltInFunctionWordDetector(), Token.UNDEFINED, true);
		if(token == null) {
			token = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Function), null, SWT.ITALIC));
		}
		String[] strToken = prefStore.getString("synetia.ui.editor.cl.bifs").split(",");
		for (int i=0;i<strToken.length;i++) {
			addWord(strToken[i].trim() , token);
		}
	}
}
