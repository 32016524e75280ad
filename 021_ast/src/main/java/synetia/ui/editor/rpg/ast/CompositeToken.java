/*
 * Merges several source tokens into one token that keeps the position of the first part and a
 * value built by joining each part's value. The first part lives in singleToken. The list is
 * created only when a second part arrives, and from then on it holds every part in order, so
 * list() and last() work in both states.
 */
package synetia.ui.editor.rpg.ast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CompositeToken extends Token {

    protected LinkedList<Token> tokens = null;
    protected Token singleToken = null;
    /**
     * When false, values are joined as they are and a trailing "..." is kept.
     */
    protected boolean supportEllipsisContinuation = true;

    public CompositeToken(Token token) {
        super(token.offset, token.lineOffset, token.line, token.value);
        this.singleToken = token;
    }

    /**
     * The list must not be empty, since get(0) is read first; the remaining tokens pass through
     * add, so their values are joined the same way.
     */
    public CompositeToken(List<Token> tokens) {
        super(tokens.get(0).offset, tokens.get(0).lineOffset, tokens.get(0).line, tokens.get(0).value);
        this.singleToken = tokens.get(0);
        if (tokens.size() > 1) {
            for (Token t : tokens.subList(1, tokens.size())) {
                add(t);
            }
        }
    }

    public void add(Token token) {
        if (tokens == null) {
            tokens = new LinkedList<>();
            if (singleToken != null) {
                tokens.add(singleToken);
            }
        }
        tokens.add(token);
        if (supportEllipsisContinuation && value.endsWith("...")) {
            value = value.substring(0, value.length() - 3);
        }
        this.value = this.value + token.value;
        // A trailing "..." continuation marker is cut before and after each append, e.g. "ab..." then "c"
        // gives "abc".
        if (supportEllipsisContinuation && value.endsWith("...")) {
            value = value.substring(0, value.length() - 3);
        }
    }

    public List<Token> list() {
        if (tokens != null) {
            return Collections.unmodifiableList(tokens);
        } else if (singleToken != null) {
            return Collections.unmodifiableList(Arrays.asList(singleToken));
        } else {
            return Collections.emptyList();
        }
    }

    public Token last() {
        if (tokens == null) {
            return singleToken;
        } else {
            return tokens.getLast();
        }
    }

}
