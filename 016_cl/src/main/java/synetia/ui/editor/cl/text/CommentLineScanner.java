package synetia.ui.editor.cl.text;

import java.util.Vector;

import synetia.ui.themes.Colors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class CommentLineScanner extends RuleBasedScanner {

	public CommentLineScanner() {
		IToken singleLineToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Comment)));
		IToken htmlToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Html)));

		Vector<IRule> rules = new Vector<IRule>();

		// Rules are tried in order, so a tag closed by "/>" on the same line is taken before the
		// plainer "<" to ">" rule.
		rules.add(new SingleLineRule("<", "/>", htmlToken)); //$NON-NLS-1$
		rules.add(new SingleLineRule("<", ">", htmlToken)); //$NON-NLS-1$
		rules.add(new TodoRule());
		
		setRules(rules.toArray(new IRule[rules.size()]));
		setDefaultReturnToken(singleLineToken);
	}
}
