/*
 * Builds the syntax-highlighting scanner for free-form code from DefaultScanner's string rule,
 * word detector, token factories and preference word-list helper, but with no column constraints.
 * Every word list goes into one case-insensitive WordRule, which keeps one token per word, so the
 * order of the addWords calls decides the colour of a word that appears under two keys.
 */
package synetia.ui.editor.rpg.text;

import java.util.ArrayList;
import java.util.List;

import synetia.ui.editor.rpg.Activator;
import synetia.ui.editor.text.DefaultToken;
import synetia.ui.themes.Colors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

/**
 * Scanner for free-form code: strings, directives, op-codes, declaration and other keywords,
 * built-in functions and special values, in any column.
 */
public class FreeScanner extends RuleBasedScanner {

	public FreeScanner() {
		IPreferenceStore prefs = Activator.getDefault().getSyntaxHighlightingPreferenceStore();
		IToken keywordToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Keyword), null, SWT.BOLD));

		List<IRule> rules = new ArrayList<IRule>();
		// Once the string rule has consumed a literal up to its closing quote, the words inside it
		// are never offered to the word rule.
		rules.add(DefaultScanner.stringRule());

		// An unlisted name still comes back whole with the default token, so a name such as READX
		// is not split into a keyword and a rest.
		WordRule words = new WordRule(new DefaultScanner.RpgWordDetector(), new DefaultToken(), true);
		DefaultScanner.addWords(words, prefs, "synetia.ui.editor.rpg.directives", DefaultScanner.directiveToken());
		DefaultScanner.addWords(words, prefs, "synetia.ui.editor.rpg.opcodes", keywordToken);
		// Declaration words are listed only here; the fixed-form scanner has no rule for them.
		DefaultScanner.addWords(words, prefs, "synetia.ui.editor.rpg.declarations", keywordToken);
		DefaultScanner.addWords(words, prefs, "synetia.ui.editor.rpg.keywords", new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Keyword))));
		DefaultScanner.addWords(words, prefs, "synetia.ui.editor.rpg.bifs", DefaultScanner.functionToken());
		DefaultScanner.addWords(words, prefs, "synetia.ui.editor.rpg.specialwords", DefaultScanner.constantToken());
		rules.add(words);

		setRules(rules.toArray(new IRule[rules.size()]));
		// Operators, blanks and anything else no rule takes get the default token.
		setDefaultReturnToken(new DefaultToken());
	}
}
