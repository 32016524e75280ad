/*
 * A pushback reader whose position fields describe the last character read: absolute offset, line,
 * and offset within that line. The offsets start at -1 and the line at 0 before any read. Each
 * read saves the previous in-line offset on a stack capped at the pushback capacity of 1000, and
 * each unread pops it back.
 */
package synetia.ui.editor.rpg.ast;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Deque;
import java.util.LinkedList;

/**
 * A pushback reader that tracks the offset, line and position within line.
 */
public class PositionalReader extends PushbackReader {

    private static final int CAPACITY = 1000;

    private Deque<Integer> offsets = new LinkedList<>();

    private int newLine = 10;
    private int offset = -1;
    private int line = 0;
    private int offsetInLine = -1;
    private boolean lastCharNewLine = false;
    private boolean lastOperationUnread = false;

    public PositionalReader(Reader in) {
        super(in, CAPACITY);
    }

    public int line() {
        return line;
    }

    public int offsetInLine() {
        return offsetInLine;
    }

    public int offset() {
        return offset;
    }

    @Override
    public int read() throws IOException {
        offsets.addFirst(offsetInLine);
        if (offsets.size() > CAPACITY) {
            offsets.removeLast();
        }
        int c = super.read();
        if (lastCharNewLine) {
            if (!lastOperationUnread) {
                line++;
                offsetInLine = -1;
            }
            lastCharNewLine = false;
        }
        offsetInLine++;
        offset++;
        if (c == newLine) {
            lastCharNewLine = true;
        }
        lastOperationUnread = false;
        return c;
    }

    @Override
    public void unread(int c) throws IOException {
        stepBack();
        offset--;
        super.unread(c);
    }

    @Override
    public void unread(char[] cbuf) throws IOException {
        lastOperationUnread = true;
        offset -= cbuf.length;
        for (int i = 0; i < cbuf.length; i++) {
            stepBack();
        }
        super.unread(cbuf);
    }

    /** Restores the position of one unread character. */
    private void stepBack() {
        lastOperationUnread = true;
        if (offsetInLine == 0) {
            lastCharNewLine = line > 0;
            lastOperationUnread = !lastCharNewLine;
            line = Math.max(line - 1, 0);
        }
        offsetInLine = offsets.pop();
    }

}
