/*
 * Wraps a comment statement and exposes its first and last tokens and its inner text.
 */
package synetia.ui.editor.cl.ast;

import java.util.List;

public class Comment {
    private Statement statement;

    public Comment(Statement statement) {
        this.statement = statement;
    }

    /**
     * Assumes the statement holds at least one token; an empty list throws here and in getEnd.
     */
    public AbstractToken getStart() {
        return statement.list().get(0);
    }

    public AbstractToken getEnd() {
        List<AbstractToken> tokens = statement.list();
        return tokens.get(tokens.size() - 1);
    }

    public Statement getStatement() {
        return statement;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        List<AbstractToken> tokens = statement.list();
        if (tokens.size() > 1) {
            tokens = tokens.subList(1, tokens.size() - 1);
        }
        for (AbstractToken token : tokens) {
            s.append(token.toString());
            s.append(" ");
        }
        return s.toString().trim();
    }
}
