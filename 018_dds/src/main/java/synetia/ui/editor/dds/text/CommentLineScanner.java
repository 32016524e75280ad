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

public class CommentLineScanner extends RuleBasedScanner {
    public CommentLineScanner() {
        IToken commentToken = new Token(new TextAttribute(Colors.instance().get(ColorDefinition.Comment)));
        IToken htmlToken = new Token(new TextAttribute(Colors.instance().get(ColorDefinition.Html)));

        Vector<IRule> rules = new Vector<>();
        // The "/>" rule comes first, so a tag whose "/>" closes later on the line spans to it;
        // otherwise the plain ">" rule ends the span at the first ">".
        rules.add(new SingleLineRule("<", "/>", htmlToken));
        rules.add(new SingleLineRule("<", ">", htmlToken));
        rules.add(new TodoRule());
        setRules(rules.toArray(new IRule[rules.size()]));
        setDefaultReturnToken(commentToken);
    }
}
