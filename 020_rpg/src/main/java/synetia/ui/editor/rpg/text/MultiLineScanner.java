/*
 * Colours the inside of ILEDocs blocks: the block colour is the default, and three kinds of rule
 * mark HTML tags, ILEDocs tags read from the syntax-highlighting preferences, and task tags taken
 * from the injected application preferences. Rule order matters because RuleBasedScanner tries the
 * rules in turn at each position and the first one that returns a token wins.
 */
package synetia.ui.editor.rpg.text;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import synetia.ui.editor.rpg.Activator;
import synetia.ui.themes.Colors;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.swt.SWT;

/**
 * Scanner for ILEDocs blocks: block colour, HTML tags, ILEDocs tags (@param, @return ...) and
 * task tags.
 */
public class MultiLineScanner extends RuleBasedScanner {

	/**
	 * Built by injection, so the task-tag settings come from the synetia.application preference
	 * node.
	 */
	@Inject
	public MultiLineScanner(@Preference(nodePath = "synetia.application") IEclipsePreferences applicationPreferences) {
		IToken iledocsToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.IledocsBlock)));
		IToken htmlToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Html)));
		IToken tagToken = new Token(new TextAttribute(Colors.instance().get(Colors.ColorDefinition.Iledocs), null, SWT.BOLD));

		List<IRule> rules = new ArrayList<IRule>();
		// Both tag rules colour as HTML and stay within one line; the first runs from "<" to the
		// next "/>", and the second ends at the next ">".
		rules.add(new SingleLineRule("<", "/>", htmlToken));
		rules.add(new SingleLineRule("<", ">", htmlToken));

		// UNDEFINED as the default makes an unlisted word be unread, so the task-tag rule after it
		// still sees that word.
		WordRule tags = new WordRule(new DefaultScanner.RpgWordDetector(), Token.UNDEFINED, true);
		// RpgWordDetector accepts "@" as a word start, so "@param" is read as one word and matched
		// case-insensitively.
		DefaultScanner.addWords(tags, Activator.getDefault().getSyntaxHighlightingPreferenceStore(),
				"synetia.ui.editor.rpg.iledocs.tags", tagToken);
		rules.add(tags);
		// Last rule: task tags in bold block colour, and every other word is consumed whole as
		// block text.
		rules.add(SingleLineScanner.taskTagRule(applicationPreferences, Colors.ColorDefinition.IledocsBlock, iledocsToken));

		setRules(rules.toArray(new IRule[rules.size()]));
		// Text outside every rule keeps the block colour.
		setDefaultReturnToken(iledocsToken);
	}
}
