package synetia.ui.editor.markdown.text;

import synetia.ui.themes.Colors;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.swt.SWT;

/**
 * Builds the syntax-coloring rules for markdown text; every token takes its color from the shared
 * Colors instance.
 */
public class DefaultScanner extends RuleBasedScanner {
	public DefaultScanner() {
		// Returned for any character that no rule matches.
		IToken other = new Token(new TextAttribute(
			Colors.instance().get(Colors.ColorDefinition.DefaultFont)));

		Token header = new Token(new TextAttribute(
			Colors.instance().get(Colors.ColorDefinition.Title),
			null, SWT.BOLD));

		Token comment = new Token(new TextAttribute(
			Colors.instance().get(Colors.ColorDefinition.Comment)));

		Token italic = new Token(new TextAttribute(
			Colors.instance().get(Colors.ColorDefinition.DefaultFont),
			null, SWT.ITALIC));

		Token bold = new Token(new TextAttribute(
			Colors.instance().get(Colors.ColorDefinition.DefaultFont),
			null, SWT.BOLD));

		Token link = new Token(new TextAttribute(
			Colors.instance().get(Colors.ColorDefinition.Link),
			null, TextAttribute.UNDERLINE));

		Token code = new Token(new TextAttribute(
			Colors.instance().get(Colors.ColorDefinition.Code),
			null, SWT.NORMAL));

		// Rules are tried in this order and the first one returning a token wins, so each longer
		// delimiter comes before its shorter prefix, such as "***" before "**" before "*".
		setRules(new IRule[]{
			// Add rule for links.
			new LinkRule(link),

			// Add rule for headers.
			new HeaderRule(header),
			new HeaderWithUnderlineRule(header),

			// Add rule for lists
			new ListRule(italic),

			// Add rule for underscore emphases.
			new EmphasisRule("_", italic),

			// Add rule for strong+bold.
			new EmphasisRule("***", bold),

			// Add rule for strong.
			new EmphasisRule("**", bold),

			// Add rule for emphases.
			new EmphasisRule("*", italic),

			// Add rule for code block.
			new EmphasisRule("```", code),
			new EmphasisRule("``", code),

			// Add rule for code.
			new EmphasisRule("`", code),

			// Add rule for HTML comments.
			new MultiLineRule("<!--", "-->", comment)
		});

		// Set other token as default.
		setDefaultReturnToken(other);
	}
}
