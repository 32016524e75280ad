/*
 * Sets up the token scanner for the default partition. A single-quoted run on one line gets the
 * string color, and all other text gets the default font color.
 */
package synetia.ui.editor.dds.text;

import java.util.Vector;

import synetia.ui.themes.Colors;
import synetia.ui.themes.Colors.ColorDefinition;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

public class DefaultScanner extends RuleBasedScanner {
    public DefaultScanner() {
        IToken defaultToken = new Token(new TextAttribute(Colors.instance().get(ColorDefinition.DefaultFont)));
        IToken stringToken = new Token(new TextAttribute(Colors.instance().get(ColorDefinition.String)));

        Vector<IRule> rules = new Vector<>();
        // A quote with no closing quote on its line does not match, so its characters fall back to
        // the default token.
        rules.add(new SingleLineRule("'", "'", stringToken));
        setRules(rules.toArray(new IRule[rules.size()]));
        setDefaultReturnToken(defaultToken);
    }
}
