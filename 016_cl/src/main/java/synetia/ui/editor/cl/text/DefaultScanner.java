/*
 * Colours the default CL partition: apostrophe-quoted strings, then built-in functions, logic
 * words and keywords from the syntax highlighting preference store, then &-prefixed variables,
 * with any text no rule claims in the default font colour.
 */
package synetia.ui.editor.cl.text;

import java.util.Vector;

import synetia.ui.editor.cl.Activator;
import synetia.ui.themes.Colors;

import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.PatternRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;

public class DefaultScanner extends RuleBasedScanner {

	public DefaultScanner() {
		IToken defaultToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.DefaultFont)));
		IToken stringToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.String)));
		PreferenceStore prefs = Activator.getInstance().getSyntaxHighlightingPreferenceStore();
		
		Vector<IRule> rules = new Vector<IRule>();

		// Rule order matters because the scanner keeps the first rule that returns a defined
		// token; KeywordRule consumes every word it reads, so it sits after the function and logic
		// rules.
		rules.add(new PatternRule("'", "'", stringToken, '\0', false));
		rules.add(new BuiltInFunctionRule(prefs));
		rules.add(new LogicRule(prefs));
		rules.add(new KeywordRule(prefs));
		rules.add(new VariableRule());
		
		setRules(rules.toArray(new IRule[rules.size()]));
		setDefaultReturnToken(defaultToken);
	}
}
