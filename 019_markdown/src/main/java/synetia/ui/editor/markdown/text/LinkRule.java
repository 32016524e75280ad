package synetia.ui.editor.markdown.text;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Detects a link on one line: [text](target) or a reference link [text][id].
 */
public class LinkRule implements IRule {
	protected IToken fToken;

	public LinkRule(IToken token) {
		Assert.isNotNull(token);
		fToken = token;
	}

	@Override
	public IToken evaluate(ICharacterScanner scanner) {
		int c = scanner.read();
		if (c != '[') {
			scanner.unread();
			return Token.UNDEFINED;
		}
		// Kept in an array so readUpTo can add to it. It already includes the '['.
		int[] counter = { 1 };
		if (readUpTo(scanner, ']', counter)) {
			int open = scanner.read();
			counter[0]++;
			// ( starts an inline target and [ a reference id. 0 marks any other character, which
			// is no link.
			char close = open == '(' ? ')' : open == '[' ? ']' : 0;
			if (close != 0 && readUpTo(scanner, close, counter)) {
				return fToken;
			}
		}
		// Unreads everything, including the '[', so the scanner stands where it began.
		EmphasisRule.unread(scanner, counter[0]);
		return Token.UNDEFINED;
	}

	/** Reads up to and including the closing character; false at the end of the line. */
	private boolean readUpTo(ICharacterScanner scanner, char close, int[] counter) {
		while (true) {
			int c = scanner.read();
			counter[0]++;
			if (c == close) {
				return true;
			}
			if (c == ICharacterScanner.EOF || c == '\n' || c == '\r') {
				return false;
			}
		}
	}
}
