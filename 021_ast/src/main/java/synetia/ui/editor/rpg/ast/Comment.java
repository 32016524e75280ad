/*
 * Wraps a single comment statement and renders its text.
 */
package synetia.ui.editor.rpg.ast;

import java.util.List;

public class Comment extends Element {

    public Comment(Statement statement) {
        super(statement);
    }

    /**
     * Joins the inner tokens with single spaces: tokens A b c Z give "b c", a lone token is kept,
     * and two tokens give an empty string.
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        List<Token> tokens = getFirst().list();
        if (tokens.size() > 1) {
            tokens = tokens.subList(1, tokens.size() - 1); // drop the first and last token
        }
        for (Token token : tokens) {
            s.append(token.toString());
            s.append(" ");
        }
        return s.toString().trim();
    }

}
