package synetia.ui.editor.rpg.text;

import java.util.Locale;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits RPG IV source into partitions line by line:
 * <ul>
 * <li>iledocs_partition: ILEDocs blocks ({@code /** ... *&#47;}, and {@code ///} lines with the {@code //}
 * lines between an opening and a closing {@code ///})</li>
 * <li>singleComment_partition: {@code *} in column 7 of a fixed-form line, {@code //} lines and
 * {@code //} comments after free-form code</li>
 * <li>free_partition: free-form code (a **FREE source, and lines with columns 6 and 7 blank, as
 * free-form code inside /FREE ... /END-FREE is written in columns 8 to 80)</li>
 * <li>the default content type: fixed-form specifications (H, F, D, I, C, O, P in column 6) and
 * directives in column 7</li>
 * </ul>
 * Neighbouring ranges of the same type are returned as one token. A line's type depends on the line
 * alone, except inside a "/**" or "///" block and for the **FREE marker of the first line: the partitioner
 * rescans after an edit only until partitions match again, so adding or removing **FREE takes
 * effect on the whole source when the editor is opened again.
 */
public class RPGPartitionScanner implements IPartitionTokenScanner {

	public static final String SINGLE_LINE_COMMENT = "singleComment_partition";
	public static final String ILEDOCS = "iledocs_partition";
	public static final String FREE = "free_partition";

	public static final String[] PARTITION_TYPES = new String[] { IDocument.DEFAULT_CONTENT_TYPE, SINGLE_LINE_COMMENT,
			ILEDOCS, FREE };

	private final IToken commentToken = new Token(SINGLE_LINE_COMMENT);
	private final IToken iledocsToken = new Token(ILEDOCS);
	private final IToken freeToken = new Token(FREE);

	private IDocument document;
	private int end;
	private int position;
	private int tokenOffset;
	private int tokenLength;

	private boolean fullFree;
	private boolean inDocBlock;
	/** inside a "///" ... "///" block, whose lines between start with "//" */
	private boolean inSlashBlock;
	/** the code part of the current line is done, the rest of the line is its comment */
	private boolean restOfLineComment;

	private record Segment(IToken token, int start, int stop) {
	}

	private Segment pending;

	@Override
	public void setRange(IDocument document, int offset, int length) {
		setPartialRange(document, offset, length, null, -1);
	}

	@Override
	public void setPartialRange(IDocument document, int offset, int length, String contentType, int partitionOffset) {
		this.document = document;
		// Scanning resumes at the start of the partition that holds the offset.
		int start = partitionOffset > -1 && partitionOffset < offset ? partitionOffset : offset;
		this.end = offset + length;
		this.position = start;
		this.tokenOffset = start;
		this.tokenLength = 0;
		this.pending = null;
		try {
			// Only the first six characters decide, in any case, so "**free" counts too. A
			// document shorter than six characters is never fully free.
			this.fullFree = document.getLength() >= 6 && document.get(0, 6).toUpperCase(Locale.ROOT).equals("**FREE");
			// The block state is rebuilt from the lines before the start, because scanning can
			// resume in the middle of a block.
			int line = document.getLineOfOffset(start);
			this.inDocBlock = isInDocBlock(line);
			this.inSlashBlock = isInSlashBlock(line);
			this.restOfLineComment = false;
		} catch (BadLocationException e) {
			// An unreadable start gives no tokens, and the next call returns EOF.
			this.position = end;
		}
	}

	@Override
	public IToken nextToken() {
		IToken current = null;
		int start = position;
		try {
			// Segments of the same type are merged. For example, three fixed-form lines followed
			// by a comment line give one token for the three lines, and the comment segment waits
			// in pending.
			while (position < end) {
				Segment segment = nextSegment();
				IToken token = segment.token;
				if (current == null) {
					current = token;
					start = segment.start;
				} else if (token != current) {
					// kept for the next call, its line state is already taken into account
					pending = segment;
					break;
				}
				position = segment.stop;
			}
		} catch (BadLocationException e) {
			position = end;
		}
		// EOF is returned only when the position has already reached the end.
		if (current == null) {
			tokenOffset = position;
			tokenLength = 0;
			return Token.EOF;
		}
		tokenOffset = start;
		tokenLength = position - start;
		// Default lines come back undefined, so the partitioner leaves them as default content.
		return current;
	}

	/**
	 * The next range of one type from the current position to the end of its line (or to the
	 * start of a trailing comment).
	 */
	private Segment nextSegment() throws BadLocationException {
		if (pending != null) {
			Segment segment = pending;
			pending = null;
			return segment;
		}
		int line = document.getLineOfOffset(position);
		IRegion info = document.getLineInformation(line);
		String delimiter = document.getLineDelimiter(line);
		// The line break belongs to its line, so partitions cover the whole text. The last line
		// has no delimiter. Clipping to end keeps a range inside the scanned region.
		int nextLine = Math.min(end, info.getOffset() + info.getLength() + (delimiter == null ? 0 : delimiter.length()));
		if (restOfLineComment) {
			restOfLineComment = false;
			return new Segment(commentToken, position, nextLine);
		}
		String text = document.get(info.getOffset(), info.getLength());
		// classify changes the block state, so each line must be classified exactly once. The
		// pending segment and the trailing comment path never classify it again.
		IToken token = classify(text);
		if (token == freeToken) {
			int comment = findLineComment(text);
			int commentStart = info.getOffset() + comment;
			// When end cuts the line before the comment, the line is not split.
			if (comment >= 0 && commentStart < nextLine) {
				if (commentStart <= position) {
					// resumed inside the trailing comment
					return new Segment(commentToken, position, nextLine);
				}
				// code and its trailing comment are two partitions
				restOfLineComment = true;
				return new Segment(token, position, commentStart);
			}
		}
		return new Segment(token, position, nextLine);
	}

	/**
	 * Type of a whole line; updates the ILEDocs block state.
	 */
	IToken classify(String text) {
		String trimmed = text.trim();
		if (inDocBlock) {
			if (trimmed.contains("*/")) {
				inDocBlock = false;
			}
			return iledocsToken;
		}
		if (trimmed.startsWith("/**") && !trimmed.startsWith("/***")) {
			inDocBlock = !trimmed.substring(3).contains("*/");
			return iledocsToken;
		}
		if (trimmed.startsWith("///")) {
			// A bare "///" opens a closed block and closes an open one. A "///" followed by text
			// closes the block, or leaves it closed, and is still ILEDocs.
			inSlashBlock = !inSlashBlock && trimmed.equals("///");
			return iledocsToken;
		}
		if (trimmed.startsWith("//")) {
			return inSlashBlock ? iledocsToken : commentToken;
		}
		// Any line that does not start with "//" ends a slash block.
		inSlashBlock = false;
		if (fullFree) {
			// the **FREE line itself and directives are part of the free-form code
			return trimmed.isEmpty() ? Token.UNDEFINED : freeToken;
		}

		String upper = text.toUpperCase(Locale.ROOT);
		// Short lines count as blank in the missing columns. For example, six spaces followed by
		// "*" make a comment line.
		char column7 = upper.length() > 6 ? upper.charAt(6) : ' ';
		if (column7 == '*') {
			return commentToken;
		}
		char column6 = upper.length() > 5 ? upper.charAt(5) : ' ';
		// A blank line is default content, not free-form.
		if (column6 == ' ' && column7 == ' ' && trimmed.length() > 0) {
			return freeToken;
		}
		return Token.UNDEFINED;
	}

	/**
	 * Index of a "//" comment outside of string literals, or -1.
	 */
	static int findLineComment(String text) {
		boolean inString = false;
		// The loop stops one character early so charAt(i + 1) stays in range. A doubled quote
		// toggles twice, so the string state stays right. For example "x = 'a//b'; // c" gives 12.
		for (int i = 0; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				inString = !inString;
			} else if (!inString && c == '/' && text.charAt(i + 1) == '/') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Looks back over the " * ..." lines before the given one for an unclosed "/**".
	 */
	private boolean isInDocBlock(int line) throws BadLocationException {
		for (int i = line - 1; i >= 0; i--) {
			IRegion info = document.getLineInformation(i);
			String trimmed = document.get(info.getOffset(), info.getLength()).trim();
			if (trimmed.startsWith("/**") && !trimmed.startsWith("/***")) {
				return !trimmed.substring(3).contains("*/");
			}
			if (!trimmed.startsWith("*") || trimmed.contains("*/")) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Replays the "//" lines before the given one: each "///" line opens or closes a block.
	 */
	private boolean isInSlashBlock(int line) throws BadLocationException {
		int first = line;
		// lineText is trimmed. The scan walks back to the first line of the run of "//" lines,
		// then replays the same toggle as classify.
		while (first > 0 && lineText(first - 1).startsWith("//")) {
			first--;
		}
		boolean open = false;
		for (int i = first; i < line; i++) {
			String trimmed = lineText(i);
			if (trimmed.startsWith("///")) {
				open = !open && trimmed.equals("///");
			}
		}
		return open;
	}

	private String lineText(int line) throws BadLocationException {
		IRegion info = document.getLineInformation(line);
		return document.get(info.getOffset(), info.getLength()).trim();
	}

	@Override
	public int getTokenOffset() {
		return tokenOffset;
	}

	@Override
	public int getTokenLength() {
		return tokenLength;
	}
}
