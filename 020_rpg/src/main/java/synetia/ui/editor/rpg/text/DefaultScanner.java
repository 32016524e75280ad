package synetia.ui.editor.rpg.text;

import java.util.ArrayList;
import java.util.List;

import synetia.ui.editor.rpg.Activator;
import synetia.ui.editor.text.DefaultToken;
import synetia.ui.themes.Colors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

/**
 * Scanner for fixed-form lines (the default partition): the specification type in column 6,
 * directives in column 7, op-codes of calculations in column 26, strings, built-in functions,
 * keywords and special values. Word lists come from syntax_highlighting.properties.
 */
public class DefaultScanner extends RuleBasedScanner {

	public DefaultScanner() {
		IPreferenceStore prefs = Activator.getDefault().getSyntaxHighlightingPreferenceStore();
		IToken keywordToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Keyword), null, SWT.BOLD));

		List<IRule> rules = new ArrayList<IRule>();
		rules.add(stringRule());
		// Tried before the word rules so the letter in column 6 is never read as the start of a
		// name.
		rules.add(new SpecificationTypeRule(keywordToken));

		// Column rules come before the general word rule, which would take their words otherwise.
		WordRule directives = new WordRule(new RpgWordDetector(), Token.UNDEFINED, true);
		// Column constraints count from zero: 6 is column 7 and 25 is column 26.
		directives.setColumnConstraint(6);
		addWords(directives, prefs, "synetia.ui.editor.rpg.directives", directiveToken());
		rules.add(directives);

		WordRule opcodes = new WordRule(new RpgWordDetector(), Token.UNDEFINED, true);
		opcodes.setColumnConstraint(25);
		addWords(opcodes, prefs, "synetia.ui.editor.rpg.opcodes", keywordToken);
		rules.add(opcodes);

		// DefaultToken for unknown words consumes the whole word, so a keyword is never
		// highlighted inside a longer name.
		WordRule words = new WordRule(new RpgWordDetector(), new DefaultToken(), true);
		addWords(words, prefs, "synetia.ui.editor.rpg.bifs", functionToken());
		// A word in more than one list takes the token of the list added last. Special words win
		// over keywords, and keywords win over built-in functions. Keywords here are not bold,
		// unlike op-codes.
		addWords(words, prefs, "synetia.ui.editor.rpg.keywords", new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Keyword))));
		addWords(words, prefs, "synetia.ui.editor.rpg.specialwords", constantToken());
		rules.add(words);

		setRules(rules.toArray(new IRule[rules.size()]));
		setDefaultReturnToken(new DefaultToken());
	}

	static IRule stringRule() {
		// No escape character: a doubled quote ends one string and starts the next.
		return new SingleLineRule("'", "'", new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.String))), (char) 0, true);
	}

	static IToken directiveToken() {
		return new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.CompilerDirective), null, SWT.BOLD));
	}

	static IToken functionToken() {
		return new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Function)));
	}

	static IToken constantToken() {
		return new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Constant)));
	}

	/**
	 * Adds the comma-separated words of a preference to the rule.
	 */
	static void addWords(WordRule rule, IPreferenceStore prefs, String key, IToken token) {
		// An empty preference splits into one empty word, which is skipped. For example "%CHAR,
		// %TRIM ,," adds %CHAR and %TRIM.
		for (String word : prefs.getString(key).split(",")) {
			if (!word.trim().isEmpty()) {
				rule.addWord(word.trim(), token);
			}
		}
	}

	/**
	 * RPG names and words: %BIF, *SPECIAL, /DIRECTIVE, DCL-S, names with # @ $ _ and digits.
	 */
	static class RpgWordDetector implements IWordDetector {

		@Override
		public boolean isWordStart(char c) {
			// '%', '*' and '/' can only start a word, so %TRIM, *BLANKS and /COPY are single
			// words. '-' can only follow, which keeps DCL-S whole.
			return Character.isLetter(c) || "%*/#@$_".indexOf(c) >= 0;
		}

		@Override
		public boolean isWordPart(char c) {
			return Character.isLetterOrDigit(c) || "-_#@$".indexOf(c) >= 0;
		}
	}

	/**
	 * The specification type H, F, D, I, C, O or P in column 6.
	 */
	static class SpecificationTypeRule implements IRule {

		private final IToken token;

		SpecificationTypeRule(IToken token) {
			this.token = token;
		}

		@Override
		public IToken evaluate(ICharacterScanner scanner) {
			// getColumn counts from zero, so 5 is column 6.
			if (scanner.getColumn() != 5) {
				return Token.UNDEFINED;
			}
			int c = scanner.read();
			// Lower-case specification letters count as well.
			if (c != ICharacterScanner.EOF && "HFDICOPhfdicop".indexOf(c) >= 0) {
				return token;
			}
			// The character is given back so the later rules can read it.
			scanner.unread();
			return Token.UNDEFINED;
		}
	}
}
