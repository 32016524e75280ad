/*
 * Splits source text into Tokens carrying offset, column and line, reading one character at a time
 * from a PositionalReader. Characters collect in builder until a delimiter closes the word. Most
 * delimiters other than blanks and newlines also become one-character tokens, so spaces are never
 * emitted. Two look-ahead helpers read past the current character and unread what they saw:
 * isCompileDirective lets a leading slash stay part of a listed directive word, and isHyphenOpcode
 * lets a hyphen stay inside keywords such as dcl-s.
 */
package synetia.ui.editor.rpg.ast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Tokenize text.
 */
public class Tokenizer {
    // Define supported compiler directives
    private List<String> compilerDirectives = Arrays.asList("/include", "/title", "/set", "/restore", "/if", "/endif",
            "/copy", "/define", "/eject", "/space", "/else", "/elseif", "/free", "/end-free", "/eof", "/undefine");

    public Tokenizer() {
    }

    /**
     * Tokenize text
     * @param text Code to tokenize
     * @return Token list
     * @throws IOException when reading from string fails.
     */
    public List<Token> tokenize(String text)
    throws IOException {
        // The added newline makes sure the last word is closed by a delimiter before input ends.
        text = text + "\n";
        List<Token> tokens = new LinkedList<Token>();

        // Blank or whitespace-only text yields an empty list.
        if (text.trim().length() == 0) {
            return tokens;
        }

        int rawChar;
        char c;
        StringBuilder builder = new StringBuilder();
        PositionalReader reader = new PositionalReader(new BufferedReader(new StringReader(text)));
        // rawChar keeps the int from read, so the -1 end marker survives the char cast.
        c = (char) (rawChar = reader.read());
        do {
            // Could be a token to close
            if (builder.length() > 0) {
                switch(c) {
                    case '-':
                        // Example: after dcl, a hyphen followed by s and a blank passes the check.
                        // The loop below re-reads s and stops at the blank, unreading it, so the
                        // next read closes the token dcl-s.
                        if (isHyphenOpcode(builder.toString(), reader)) {
                            StringBuilder nextTokenValue = new StringBuilder();

                            rawChar = reader.read();
                            while (rawChar != -1) {
                                // End of opcode
                                c = (char)rawChar;
                                if (c == ' ' || c == '(' || c == ';' || c == '\n') {
                                    reader.unread(c);
                                    break;
                                }
                                nextTokenValue.append(c);
                                rawChar = reader.read();
                            }
                            // Add to current token
                            builder.append("-");
                            builder.append(nextTokenValue);
                            break;
                        }
                        // else fall through
                    case ' ':
                    case '/':
                    case ';':
                    case '\n':
                    case '.':
                    case '+':
                    case '=':
                    case '(':
                    case ')':
                    case '\'':
                    case ':':
                        if (builder.length() > 0) {
                            // The word's start is the reader's current position minus the word
                            // length.
                            tokens.add(new Token(reader.offset() - builder.length(), reader.offsetInLine() - builder.length(), reader.line(), builder.toString()));
                            builder.delete(0, builder.length());
                        }
                        if (c != ' ' && c != '\n') {
                            // builder was just cleared, so this position is the reader's own.
                            tokens.add(new Token(reader.offset() - builder.length(), reader.offsetInLine(), reader.line(), String.valueOf(c)));
                        }
                        break;
                    default:
                        builder.append(c);
                }
            } else {
                // No word is pending: blanks and newlines are skipped, while ; and : fall to
                // default and start a word instead of standing alone.
                switch(c) {
                    case ' ':
                    case '\n':
                        break;
                    case '/':
                        // If the slash and the characters after it up to a blank form a listed
                        // directive such as /copy, the word keeps the slash and the following
                        // blank closes it. Otherwise the characters read are unread and only the
                        // slash is emitted.
                        if (isCompileDirective(builder, reader)) {
                            builder.insert(0, "/");
                        } else {
                            reader.unread(builder.toString().toCharArray());
                            builder.setLength(0);
                            tokens.add(new Token(reader.offset(), reader.offsetInLine(), reader.line(), String.valueOf(c)));
                        }
                        break;
                    case '-':
                    case '+':
                    case '=':
                    case '(':
                    case ')':
                    case '\'':
                    case '.':
                        tokens.add(new Token(reader.offset(), reader.offsetInLine(), reader.line(), String.valueOf(c)));
                        break;
                    default:
                        builder.append(c);
                        break;
                }
            }
            c = (char) (rawChar = reader.read());
        } while (rawChar != -1);
        return tokens;
    }

    /** Check that the string is a compiler directive
     *
     * @param builder token builder
     * @param reader token reader.
     * @return true of the builder = compiler directive.
     * @throws IOException when reading from reader fails
     */
    private boolean isCompileDirective(StringBuilder builder, PositionalReader reader)
    throws IOException {
        // Appends characters to builder up to the next blank or newline, which is unread. The test
        // ignores case and prepends the slash, so COPY after / matches /copy. On false, the caller
        // must undo the appended characters.
        char c;
        int raw;

        c = (char) (raw = reader.read());
        while (raw != -1) {
            if (c == ' ' || c == '\n') {
                reader.unread(raw);
                break;
            } else {
                builder.append(c);
            }
            c = (char) (raw = reader.read());
        }
        return compilerDirectives.contains("/" + builder.toString().toLowerCase());
    }

    /**
     * Check that the two words are operation codes separated by a -
     *
     * This method assume that the reader is right after a hyphen.
     *
     * @param currentValue first op code candidate
     * @param reader reader
     * @return true is it is an hyphen op code
     * @throws IOException when reading from the reader fails.
     */
    private boolean isHyphenOpcode(String currentValue, PositionalReader reader) throws IOException {
        // Only a current word of eval, xml, dcl, end, on or ctl is examined; any other word
        // returns false without reading. Otherwise it reads the next word up to a blank, (, ; or
        // newline, tests the pair, then unreads the word and its terminator so the reader is back
        // right after the hyphen.
        boolean hyphenOpcode = false;
        int rawChar;
        char c;
        if (currentValue.isEmpty() ||
            (!currentValue.equalsIgnoreCase("eval") &&
            !currentValue.equalsIgnoreCase("xml") &&
            !currentValue.equalsIgnoreCase("dcl") &&
            !currentValue.equalsIgnoreCase("end") &&
            !currentValue.equalsIgnoreCase("on") &&
            !currentValue.equalsIgnoreCase("ctl"))) {
            return hyphenOpcode;
        }
        StringBuilder nextTokenValue = new StringBuilder();
        int additional = -1;

        c = (char) (rawChar = reader.read());
        while (rawChar != -1) {
            // End of opcode
            if (c == ' ' || c == '(' || c == ';' || c == '\n') {
                additional = rawChar;
                break;
            } else {
                nextTokenValue.append(c);
            }
            c = (char) (rawChar = reader.read());
        }
        String nextTokenString = nextTokenValue.toString();

        // Pairs accepted, ignoring case: eval-corr, on-exit, xml-into, dcl- with f, s, ds, c, pi,
        // pr, parm, proc or subf, end- with pr, pi, proc or ds, and ctl-opt.
        if (("eval-" + nextTokenString).equalsIgnoreCase("eval-corr")) {
            hyphenOpcode = true;
        }
        if (("on-" + nextTokenString).equalsIgnoreCase("on-exit")) {
            hyphenOpcode = true;
        } else if (("xml-" + nextTokenString).equalsIgnoreCase("xml-into")) {
            if ("into".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("sax".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            }
        } else if ("dcl".equalsIgnoreCase(currentValue)) {
            if ("f".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("s".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("ds".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("c".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("pi".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("pr".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("parm".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("proc".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("subf".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            }
        } else if ("end".equalsIgnoreCase(currentValue)) {
            if ("pr".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("pi".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("proc".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            } else if ("ds".equalsIgnoreCase(nextTokenString)) {
                hyphenOpcode = true;
            }
        } else if (("ctl-" + nextTokenString).equalsIgnoreCase("ctl-opt")) {
            hyphenOpcode = true;
        }

        // The terminator is unread with the word, so after the caller re-reads the word it meets
        // the same terminator next.
        nextTokenValue.append((char)additional);
        nextTokenString = nextTokenValue.toString();
        reader.unread(nextTokenString.toCharArray());
        return hyphenOpcode;
    }

}
