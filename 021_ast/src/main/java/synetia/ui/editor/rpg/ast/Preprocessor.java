/*
 * Merges the flat output of tokenization into larger tokens, so later stages see whole literals,
 * comment markers and dotted names. One forward pass fills processedTokens. Each step may look at
 * its last entry and pull more tokens from the shared iterator, stepping back once when it reads
 * too far so the main loop sees that token next. Quotes start prefixed or plain string literals,
 * touching slashes may start a comment that keeps the rest of its line raw, and dots glue
 * neighbouring tokens into a CompositeToken.
 */
package synetia.ui.editor.rpg.ast;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;

/** Post-process tokens to combine some tokens that should actually be on the same token.
 *
 * Literals
 *   u'mu'
 */
public class Preprocessor {

    /**
     * Returns a new list and only reads the input. Empty input gives an empty list.
     */
    public List<Token> process(List<Token> tokens) {
        LinkedList<Token> processedTokens = new LinkedList<>();

        if (tokens.isEmpty()) {
            return processedTokens;
        }

        ListIterator<Token> iterator = tokens.listIterator();
        while (iterator.hasNext()) {
            Token token = iterator.next();
            // Is token a literal start?
            if (token.value.equals("'")) {
                if (!processedTokens.isEmpty()) {
                    Token lastToken = processedTokens.getLast();
                    // The prefix must touch the quote: same line and exactly one column to its
                    // left, as in t'abc'. A spaced prefix such as t 'abc' falls through to a plain
                    // string literal.
                    if (token.line == lastToken.line && token.lineOffset == lastToken.lineOffset + 1) {
                        // Only the prefixes u, x, t, d, z and g are merged, in any case; any other
                        // word right before a quote starts an ordinary string.
                        if (lastToken.value.equalsIgnoreCase("u")) {
                            processSimpleLiteral(iterator, token, processedTokens);
                            continue;
                        } else if (lastToken.value.equalsIgnoreCase("x")) {
                            // x for hexadecimal literals
                            processSimpleLiteral(iterator, token, processedTokens);
                            continue;
                        } else if (lastToken.value.equalsIgnoreCase("t")) {
                            processSimpleLiteral(iterator, token, processedTokens);
                            continue;
                        } else if (lastToken.value.equalsIgnoreCase("d")) {
                            processSimpleLiteral(iterator, token, processedTokens);
                            continue;
                        } else if (lastToken.value.equalsIgnoreCase("z")) {
                            processSimpleLiteral(iterator, token, processedTokens);
                            continue;
                        } else if (lastToken.value.equalsIgnoreCase("g")) {
                            processSimpleLiteral(iterator, token, processedTokens);
                            continue;
                        }
                    }
                }
                // Start of a string literal token
                Token compositeToken = processString(iterator, token);
                processedTokens.add(compositeToken);
                continue;
            } else if (token.value.equals("/")) {
                // Could be a comment start
                int tokenIndex = iterator.previousIndex();
                LinkedList<Token> commentStartTokens = new LinkedList<>();
                commentStartTokens.add(token);
                while (iterator.hasNext()) {
                    Token nextToken = iterator.next();
                    // Gathers a run of touching slashes; the first token that is not one is
                    // stepped back over.
                    if (nextToken.value.equals("/") &&
                        commentStartTokens.getLast().followedBy(nextToken)) {
                        commentStartTokens.add(nextToken);
                    } else {
                        iterator.previous();
                        break;
                    }
                }

                if (commentStartTokens.size() == 1) {
                    processedTokens.add(token);
                } else {
                    // Possible a "//" -- check if previous apostrophes have
                    // been terminated.
                    if (isComment(tokens.listIterator(tokenIndex), token.line)) {
                        // All the slashes become one CommentIdentifier; TokenProcessor later turns
                        // it and the rest of its line into a separate statement.
                        processedTokens.add(new CommentIdentifier(commentStartTokens));
                        int line = token.line;
                        // Add all tokens until end of line, ignoring
                        // all tokenization on this line.
                        while (iterator.hasNext()) {
                            Token nextToken = iterator.next();
                            if (nextToken.line != line) {
                                iterator.previous();
                                break;
                            }
                            processedTokens.add(nextToken);
                        }
                    } else {
                        processedTokens.addAll(commentStartTokens);
                    }
                }
                continue;
            }
            // not a literal start, just add token and continue
            if (!processedTokens.isEmpty()) {
                Token lastToken = processedTokens.getLast();
                // Special exception: a last token like "*xxx." is not
                // combined with the following token
                if (lastToken.value.startsWith("*") && lastToken.value.endsWith(".")) {
                    processedTokens.add(token);
                } else if (token.value.equals(".")) {
                    addToComposite(processedTokens, token);
                } else if (lastToken instanceof CompositeToken &&
                    ((CompositeToken) lastToken).last().value.equals(".")) {
                    addToComposite(processedTokens, token);
                } else {
                    processedTokens.add(token);
                }
            } else {
                processedTokens.add(token);
            }
        }

        return processedTokens;
    }

    /**
     * Steps back from the iterator's cursor over earlier tokens on the same line. Returns true
     * when there are none, or when aposCount over them comes out even.
     */
    private boolean isComment(ListIterator<Token> iterator, int line) {
        boolean isComment = false;
        int aposCount = 0;
        int numberPreviousTokens = 0;
        while (iterator.hasPrevious()) {
            Token token = iterator.previous();
            if (token.line != line) {
                break;
            }
            if (token.value == "'") {
                ++aposCount;
            }
            ++numberPreviousTokens;
        }
        if (numberPreviousTokens == 0 || aposCount % 2 == 0) {
            isComment = true;
        }
        return isComment;
    }

    /**
     * Needs a non-empty processedTokens whose last entry is the prefix, or a composite already
     * holding it. The prefix, the opening quote and all tokens through the closing quote end up in
     * that one composite; with no closing quote the rest of the input is consumed.
     */
    private void processSimpleLiteral(ListIterator<Token> iterator, Token token,
        LinkedList<Token> processedTokens) {
        Token lastToken = processedTokens.getLast();
        CompositeToken composite;
        if (lastToken instanceof CompositeToken) {
            composite = (CompositeToken) lastToken;
        } else {
            // Remove and create composite
            lastToken = processedTokens.removeLast();
            composite = new CompositeToken(lastToken);
            processedTokens.add(composite);
        }
        composite.add(token);

        // Now iterate till close literal
        while (iterator.hasNext()) {
            token = iterator.next();

            // A quote that is the last input token is added as plain content. Two touching quotes
            // are an escape: the first is added below and the second is skipped.
            if (token.value.equals("'") && iterator.hasNext()) {
                Token nextToken = iterator.next();
                // Is it the literal end or an escape (')
                if (nextToken.value.equals("'") && token.followedBy(nextToken)) {
                    // Escape, just another character in literal, carry on
                } else {
                    composite.add(token);
                    // Step back so the token after the closing quote goes through the main loop.
                    iterator.previous();
                    break;
                }
            }
            composite.add(token);
        }
    }

    /**
     * Wraps the last processed token in a CompositeToken on first use, then appends, so a . b . c
     * grows a single composite.
     */
    private void addToComposite(LinkedList<Token> processedTokens, Token token) {
        Token lastToken = processedTokens.getLast();
        if (!(lastToken instanceof CompositeToken)) {
            // Remove and create composite
            lastToken = processedTokens.removeLast();
            lastToken = new CompositeToken(lastToken);
            processedTokens.add(lastToken);
        }
        ((CompositeToken) lastToken).add(token);
    }

    /**
     * @param iterator token iterator
     * @param token start literal token quoter
     * @return A StringToken
     */
    private Token processString(ListIterator<Token> iterator,
        Token token) {
        // The opening quote seeds a StringToken, and tokens up to the closing quote follow, with
        // SpaceTokens put back for the blanks the tokenizer dropped. An escaped quote pair keeps
        // one quote; with no closing quote, all remaining input is taken.
        CompositeToken composite = new StringToken(token);

        // Now iterate till close literal
        while (iterator.hasNext()) {
            token = iterator.next();

            if (token.value.equals("'") && iterator.hasNext()) {
                Token nextToken = iterator.next();
                // Is it the literal end or an escape (')
                if (nextToken.value.equals("'") && token.followedBy(nextToken)) {
                    // Escape, just add one of the tokens to the string
                } else {
                    composite.add(token);
                    iterator.previous();
                    break;
                }
            }

            // Deal with spaces
            int numberSpaces = computeNumberSpaces(composite, token);
            if (numberSpaces == 1) {
                composite.add(new SpaceToken(token.offset - 1, token.lineOffset - 1, token.line, " "));
            } else if (numberSpaces > 1) {
                // Example: 3 spaces before a token at lineOffset 10 give a SpaceToken of three
                // blanks starting at lineOffset 7.
                composite.add(new SpaceToken(token.offset - numberSpaces, token.lineOffset - numberSpaces, token.line,
                    StringUtils.repeat(" ", numberSpaces)));
            }
            composite.add(token);
        }
        return composite;
    }

    /**
     * On one line this is the gap from the end of the last token: last value ab at lineOffset 4
     * ends at 6, so a token at 9 gives 3. After a line ending in -, the new token's column counts,
     * keeping its leading blanks; otherwise a line break gives 0.
     */
    private int computeNumberSpaces(CompositeToken composite, Token token) {
        int numberSpaces = 0;

        if (composite.last().line == token.line) {
            Token lastToken = composite.last();
            int offsetEnd = lastToken.lineOffset + lastToken.value.length();
            numberSpaces = token.lineOffset - offsetEnd;
        } else if (composite.last().value.equals("-")) {
            // Continuation with -, keep the leading blanks of the next line
            numberSpaces = token.lineOffset;
        } else if (composite.last().value.equals("+")) {
            // No spaces after the +
        }
        return numberSpaces;
    }

}
