package synetia.ui.editor.rpg.text;

import jakarta.inject.Inject;

import synetia.ui.themes.Colors;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

/**
 * Scanner for comment lines: comment colour, task tags (preference synetia.ui.editor.tasktags,
 * as the task list reads them) in bold.
 */
public class SingleLineScanner extends RuleBasedScanner {

	@Inject
	public SingleLineScanner(@Preference(nodePath = "synetia.application") IEclipsePreferences applicationPreferences) {
		IToken commentToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Comment)));

		// Spaces and punctuation, which no word rule matches, keep the comment colour.
		setRules(new IRule[] { taskTagRule(applicationPreferences, Colors.ColorDefinition.Comment, commentToken) });
		setDefaultReturnToken(commentToken);
	}

	/**
	 * Task tags in bold; other words get the given token as a whole, so no tag is found inside a
	 * word.
	 */
	static WordRule taskTagRule(IEclipsePreferences applicationPreferences, Colors.ColorDefinition color, IToken otherWords) {
		boolean caseSensitive = applicationPreferences.getBoolean("synetia.ui.editor.tasktags.casesensitive", false);
		String tags = applicationPreferences.get("synetia.ui.editor.tasktags", "TODO,FIXME");
		IToken tagToken = new Token(new TextAttribute(Colors.instance().get(color), null, SWT.BOLD));

		// A tag containing a character the word detector rejects, such as '!', can never match.
		WordRule rule = new WordRule(new DefaultScanner.RpgWordDetector(), otherWords, !caseSensitive);
		// Entries are trimmed and empty ones are skipped, as in DefaultScanner.addWords.
		for (String tag : tags.split(",")) {
			if (!tag.trim().isEmpty()) {
				rule.addWord(tag.trim(), tagToken);
			}
		}
		return rule;
	}
}
