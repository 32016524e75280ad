/*
 * A JFace rule for delimited text on one line: evaluate matches the delimiter, requires a
 * non-whitespace character after it, then reads ahead to the next full delimiter before any line
 * end. Every failure unreads exactly what was read, so the scanner is back where it began. The
 * static unread helper is shared with the other Markdown rules.
 */
package synetia.ui.editor.markdown.text;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Detects text enclosed in a delimiter on one line, such as *text*, **text** or `code`. The
 * opening delimiter must be followed by a non-whitespace character.
 */
public class EmphasisRule implements IRule {
	protected IToken fToken;
	private final char[] fDelimiter;

	public EmphasisRule(String delimiter, IToken token) {
		Assert.isNotNull(token);
		fDelimiter = delimiter.toCharArray();
		fToken = token;
	}

	@Override
	public IToken evaluate(ICharacterScanner scanner) {
		if (!sequenceDetected(scanner)) {
			return Token.UNDEFINED;
		}
		// read counts every character consumed since the start, the opening delimiter included, so
		// a failed match can push all of them back.
		int read = fDelimiter.length;
		int c = scanner.read();
		read++;
		if (c == ICharacterScanner.EOF || Character.isWhitespace((char) c)) {
			unread(scanner, read);
			return Token.UNDEFINED;
		}
		while (true) {
			c = scanner.read();
			read++;
			if (c == ICharacterScanner.EOF || c == '\n' || c == '\r') {
				unread(scanner, read);
				return Token.UNDEFINED;
			}
			// The first delimiter character is pushed back so sequenceDetected can test the whole
			// delimiter; in "**a*b**" the lone * fails, is read again, and scanning goes on to the
			// closing **.
			if (c == fDelimiter[0]) {
				scanner.unread();
				read--;
				if (sequenceDetected(scanner)) {
					return fToken;
				}
				scanner.read();
				read++;
			}
		}
	}

	private boolean sequenceDetected(ICharacterScanner scanner) {
		for (int i = 0; i < fDelimiter.length; i++) {
			if (scanner.read() != fDelimiter[i]) {
				// i + 1 covers the matched characters plus the one that mismatched.
				unread(scanner, i + 1);
				return false;
			}
		}
		return true;
	}

	static void unread(ICharacterScanner scanner, int count) {
		for (int i = 0; i < count; i++) {
			scanner.unread();
		}
	}
}
