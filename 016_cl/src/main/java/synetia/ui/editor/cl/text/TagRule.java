/*
 * Word rule that sets the iledocs tags listed, comma-separated, under the iledocs tags preference
 * in the bold Iledocs colour, ignoring case; words are read by TagWordDetector.
 */
package synetia.ui.editor.cl.text;

import synetia.ui.themes.Colors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

public class TagRule extends WordRule {
	
	private IToken token = null;

	public TagRule(IPreferenceStore prefStore) {
		// Unlisted words return Token.UNDEFINED and roll back for later rules.
		super(new TagWordDetector(), Token.UNDEFINED, true);
		if(token == null) {
			token = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Iledocs), null, SWT.BOLD));
		}
		String[] strToken = prefStore.getString("synetia.ui.editor.cl.iledocs.tags").split(",");
		for (int i=0;i<strToken.length;i++) {
			addWord(strToken[i].trim() , token);
		}
	}
}
