/*
 * Matches an underlined header starting at column 0: a line with some non-whitespace text, a CR,
 * LF or CRLF, then a run of only '=' or only '-', optionally followed by spaces or tabs. The token
 * ends before the underline's line end. On any failure the count in read is unread, so the scanner
 * is left where it started.
 */
package synetia.ui.editor.markdown.text;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Detects a header written as a line of text underlined by a line of "=" or "-" characters; the
 * token covers both lines.
 */
public class HeaderWithUnderlineRule implements IRule {
	protected IToken fToken;

	public HeaderWithUnderlineRule(IToken token) {
		Assert.isNotNull(token);
		fToken = token;
	}

	@Override
	public IToken evaluate(ICharacterScanner scanner) {
		if (scanner.getColumn() != 0) {
			return Token.UNDEFINED;
		}
		int read = 0;
		int textLength = 0;
		int c = scanner.read();
		read++;
		while (c != ICharacterScanner.EOF && c != '\n' && c != '\r') {
			if (!Character.isWhitespace((char) c)) {
				textLength++;
			}
			c = scanner.read();
			read++;
		}
		// A blank line, or text that reaches EOF with no line break, cannot be a header.
		if (textLength == 0 || c == ICharacterScanner.EOF) {
			EmphasisRule.unread(scanner, read);
			return Token.UNDEFINED;
		}
		// For CRLF the LF is consumed too; after a lone CR the next character is taken as the
		// underline.
		if (c == '\r') {
			c = scanner.read();
			read++;
			if (c != '\n') {
				scanner.unread();
				read--;
			}
		}
		int underline = scanner.read();
		read++;
		if (underline != '=' && underline != '-') {
			EmphasisRule.unread(scanner, read);
			return Token.UNDEFINED;
		}
		c = scanner.read();
		read++;
		// Only the first underline character repeats, so "==-" stops at '-' and fails the check
		// below.
		while (c == underline) {
			c = scanner.read();
			read++;
		}
		while (c == ' ' || c == '\t') {
			c = scanner.read();
			read++;
		}
		if (c != ICharacterScanner.EOF && c != '\n' && c != '\r') {
			EmphasisRule.unread(scanner, read);
			return Token.UNDEFINED;
		}
		// The terminating line break or EOF is pushed back and stays outside the token.
		scanner.unread();
		return fToken;
	}
}
