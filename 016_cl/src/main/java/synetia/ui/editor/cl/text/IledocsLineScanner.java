package synetia.ui.editor.cl.text;

import java.util.Vector;

import synetia.ui.editor.cl.Activator;
import synetia.ui.themes.Colors;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class IledocsLineScanner extends RuleBasedScanner {

	public IledocsLineScanner() {
		IToken iledocsToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.IledocsBlock)));
		IToken htmlToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Html)));
		PreferenceStore prefs = Activator.getInstance().getSyntaxHighlightingPreferenceStore();

		Vector<IRule> rules = new Vector<IRule>();

		rules.add(new SingleLineRule("<", "/>", htmlToken)); //$NON-NLS-1$
		rules.add(new SingleLineRule("<", ">", htmlToken)); //$NON-NLS-1$
		// Tag words start with a backslash, at sign or dollar sign, so this does not clash with
		// the angle bracket rules above.
		rules.add(new TagRule(prefs));
		rules.add(new TodoRule());

		setRules(rules.toArray(new IRule[rules.size()]));
		setDefaultReturnToken(iledocsToken);
	}
}
