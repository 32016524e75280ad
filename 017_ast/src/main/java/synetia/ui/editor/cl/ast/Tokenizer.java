/*
 * Splits source text into tokens, each built from the character offset where it starts, a
 * zero-based line number and its text. tokenize reads the input one character at a time and
 * collects words in a builder, cutting them at spaces, newlines and operator characters. On an
 * opening quote, or a slash followed by an asterisk, it pushes the characters back and hands the
 * reader to parseString or parseComment. These helpers share the reader, the offset and line
 * counters and the token list, so the counters stay in step when control returns.
 */
package synetia.ui.editor.cl.ast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class Tokenizer {
    
    public List<AbstractToken> tokenize(String content) throws IOException {
        // The added newline gives the final word a delimiter, so the newline case flushes it
        // instead of leaving it in the builder.
        content += "\n";
        List<AbstractToken> tokens = new LinkedList<>();
        // Checked after the newline is added, but trim drops it, so whitespace-only input still
        // yields no tokens.
        if (content.trim().length() == 0) {
            return tokens;
        }
        AtomicInteger offset = new AtomicInteger(0);
        AtomicInteger line = new AtomicInteger(0);
        StringBuilder builder = new StringBuilder();
        // The 1000-character pushback buffer limits how much lookahead can be returned at once,
        // including the whitespace isLastNonWhitespace reads; pushing back more makes unread throw
        // IOException.
        PushbackReader reader = new PushbackReader(
                new BufferedReader(
                        new StringReader(content)), 1000);
        int rawChar = reader.read();
        char c;
        do {
            c = (char) rawChar;
            // With a word in progress only delimiters count, so a quote inside a word stays in it,
            // as in X'0A', which stays one token; quotes and comments are recognized only while
            // the builder is empty.
            if (builder.length() > 0) {
                switch (c) {
                case ' ':
                    // The word ends just before the current character, so for ABC followed by a
                    // space at offset 3 the start is 3 - 3 = 0.
                    tokens.add(new Token(offset.get() 
                                    - builder.length(), line.get(), builder.toString()));
                    builder.delete(0, builder.length());
                    break;
                case '\n':
                    tokens.add(new Token(offset.get() 
                            - builder.length(), line.get(), builder.toString()));
                    builder.delete(0, builder.length());
                    line.incrementAndGet();
                    break;
                case '+':
                case '-':
                case '/':
                case '(':
                case ')':
                // A colon ends a word here, so LBL: gives LBL and ":", but a colon met with an
                // empty builder reaches the default case and begins a word.
                case ':':
                    if (builder.length() > 0) {
                        tokens.add(new Token(offset.get() - builder.length(), line.get(), builder.toString()));
                        builder.delete(0, builder.length());
                    }
                    tokens.add(new Token(offset.get(), line.get(), String.valueOf(c)));
                    break;
                default:
                    builder.append(c);
                }
            } else {
                switch (c) {
                case ' ':
                    break;
                case '\n':
                    line.incrementAndGet();
                    break;
                case '/':
                    // This lookahead does not advance offset; each branch below either pushes the
                    // character back or counts it, which keeps offset aligned with the input.
                    rawChar = reader.read();
                    char c2 = (char) rawChar;
                    if (c2 == '*') {
                        reader.unread(c2);
                        reader.unread(c);
                        parseComment(reader, offset, line, tokens);
                    } else if (c2 == '/') {
                        // Only the double slash becomes a token; later iterations tokenize the
                        // rest of the line as usual.
                        tokens.add(new Token(offset.get() - builder.length()
                                   , line.get(), "//"));
                        builder.setLength(0);
                        // Counts the second slash, which the lookahead consumed instead of the
                        // loop's own read.
                        offset.incrementAndGet();
                    } else {
                        // A lone slash is its own token, as after a word; the following
                        // character is pushed back.
                        tokens.add(new Token(offset.get(), line.get(), String.valueOf(c)));
                        reader.unread(rawChar);
                    }
                    break;
                case '"':
                    reader.unread(rawChar);
                    parseString('"', reader, offset, line, tokens);
                    break;
                case '\'':
                    reader.unread(rawChar);
                    parseString('\'', reader, offset, line, tokens);
                    break;
                case '(':
                case ')':
                case '+':
                case '-':
                    tokens.add(new Token(offset.get(), line.get(), String.valueOf(c)));
                    break;
                default:
                    builder.append(c);
                }
            }
            rawChar = reader.read();
            offset.incrementAndGet();
        } while (rawChar != -1);
        return tokens;
    }

    private void parseComment(PushbackReader reader, AtomicInteger offset, AtomicInteger line, List<AbstractToken> tokens) throws IOException {
        StringBuilder builder = new StringBuilder();
        int rawChar = reader.read();
        char c;
        do {
            c = (char) rawChar;
            switch (c) {
            case ' ':
                if (builder.length() > 0) {
                    tokens.add(new Token(offset.get() - builder.length(), line.get(), builder.toString()));
                    builder.delete(0, builder.length());
                }
                break;
            case '\n':
                if (builder.length() > 0) {
                    tokens.add(new Token(offset.get() - builder.length(), line.get(), builder.toString()));
                    builder.delete(0, builder.length());
                }
                line.incrementAndGet();
                break;
            case '*':
                builder.append(c);
                break;
            case '/':
                builder.append(c);
                if (builder.length() > 1 && builder.charAt(builder.length()-2) == '*') {
                    tokens.add(new Token(offset.get() - builder.length() + 1, line.get(), builder.toString()));
                    return;
                }
                break;
            case '+':
            case '-':
                // A plus or minus followed only by whitespace on its line becomes its own token;
                // otherwise control falls through to default and the sign stays in the word.
                if (isLastNonWhitespace(reader)) {
                    if (builder.length() > 0) {
                        tokens.add(new Token(offset.get() - builder.length(), line.get(), builder.toString()));
                        builder.delete(0, builder.length());
                    }
                    tokens.add(new Token(offset.get(), line.get(), String.valueOf(c)));
                    break;
                }
            default:
                builder.append(c);
            }
            rawChar = reader.read();
            offset.incrementAndGet();
        } while (rawChar != -1);
        if (rawChar == -1) {
            tokens.add(new Token(offset.get() - builder.length(), line.get(), builder.toString()));
        }
    }

    /**
     * Reads a string from the pushed-back opening quote and emits it as one token when the
     * matching startChar closes it; the other quote kind counts as plain text. Newlines advance
     * line but are not kept in the text. A line-ending plus or minus splits the string into the
     * text before it, the sign and the text after it.
     */
    private void parseString(char startChar, PushbackReader reader, AtomicInteger offset, AtomicInteger line, List<AbstractToken> tokens) throws IOException {
        StringBuilder builder = new StringBuilder();
        int rawChar = reader.read();
        char c;
        do {
            c = (char) rawChar;
            if (c == startChar) {
                builder.append(c);
                if (builder.length() > 1) {
                    // For 'AB' with the opening quote at 10, offset is 13 on the closing quote and
                    // the length is 4, so the start is 13 - 4 + 1 = 10.
                    tokens.add(new Token(offset.get() - builder.length() + 1, line.get(), builder.toString()));
                    break;
                }
            } else {
                switch (c) {
                case ' ':
                    // The builder is empty only after a line-ending sign has flushed it, so just
                    // the spaces right after that sign are dropped; all others fall through and
                    // are kept.
                    if (builder.length() == 0) {
                        break;
                    }
                    // else FALL THROUGH
                case '*':
                    builder.append(c);
                    break;
                case '\n':
                    line.incrementAndGet();
                    break;
                case '+':
                case '-':
                    if (isLastNonWhitespace(reader)) {
                        if (builder.length() > 0) {
                            tokens.add(new Token(offset.get() - builder.length(), line.get(), builder.toString()));
                            builder.delete(0, builder.length());
                        }
                        tokens.add(new Token(offset.get(), line.get(), String.valueOf(c)));
                        break;
                    }
                default:
                    builder.append(c);
                }
            }
            rawChar = reader.read();
            offset.incrementAndGet();
        } while (rawChar != -1);
        if (rawChar == -1) {
            tokens.add(new Token(offset.get() - builder.length(), line.get(), builder.toString()));
        }
    }

    // Peeks ahead on the current line and tells whether only whitespace follows;
    // the characters read are pushed back.
    private boolean isLastNonWhitespace(PushbackReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        int raw = reader.read();
        char c;
        while (raw != -1) {
            c = (char) raw;
            if (c == '\n') {
                break;
            }
            sb.append(c);
            if (!Character.isWhitespace(c)) {
                break;
            }
            raw = reader.read();
        }
        if (sb.length() == 0) {
            if (raw >= 0) {
                reader.unread(raw);
            }
            return true;
        }
        // The newline is pushed back first, so it is read again after the characters in sb and the
        // original order is restored.
        if (raw == '\n') {
            reader.unread(raw);
        }
        reader.unread(sb.toString().toCharArray());
        // True only when the scan reached a newline or end of input without finding
        // non-whitespace, since a non-whitespace character is always the last one in sb.
        return StringUtils.isWhitespace(sb.toString());
    }
    
}
