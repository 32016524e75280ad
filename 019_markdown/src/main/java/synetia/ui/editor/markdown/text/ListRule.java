/*
 * Colors list items. At column zero it reads past leading whitespace, counting each read, and
 * returns the token only when the first other character is -, + or * and is followed by
 * whitespace; otherwise, including end of file, it unreads everything.
 */
package synetia.ui.editor.markdown.text;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class ListRule implements IRule {
	protected IToken fToken;

	public ListRule(IToken token) {
		Assert.isNotNull(token);
		fToken= token;
	}

	@Override
	public IToken evaluate(ICharacterScanner scanner) {
		int c, v= scanner.getColumn();
		if (v != 0)
			return Token.UNDEFINED;

		v= 0;
		while (true) {
			c= scanner.read();
			if (c == ICharacterScanner.EOF) {
				while (v > 0) {
					scanner.unread();
					v--;
				}
				return Token.UNDEFINED;
			}
			v++;
			if (!Character.isWhitespace((char)c))
				break;
		}

		int x= scanner.read();
		scanner.unread();

		// The following whitespace is only peeked, so for "  - item" the token covers three
		// characters.
		if ((c == '-' || c == '+' || c == '*') && Character.isWhitespace((char)x))
			return fToken;

		while (v > 0) {
			scanner.unread();
			v--;

		}
		return Token.UNDEFINED;
	}
}
