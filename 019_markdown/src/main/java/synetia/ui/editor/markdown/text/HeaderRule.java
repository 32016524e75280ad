package synetia.ui.editor.markdown.text;

import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.PatternRule;

/** A rule detecting a simple header. */
public class HeaderRule extends PatternRule {
	/**
	 * Creates a header rule.
	 * @param token Token to use for the rule
	 */
	public HeaderRule(IToken token) {
		// With no end sequence, the header runs from "#" to the end of the line.
		super("#", null, token, (char)0, true, true);
		// Matches only at column 0.
		setColumnConstraint(0);
	}
}
