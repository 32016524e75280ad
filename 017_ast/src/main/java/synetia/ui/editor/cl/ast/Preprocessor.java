/*
 * Groups a flat token list into statements by source line, joining a line to the next when its
 * last token is + or -.
 */
package synetia.ui.editor.cl.ast;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Preprocessor {
    public List<Statement> process(List<AbstractToken> tokens) {
        List<Statement> statements = new LinkedList<>();
        AtomicInteger line = null;

        // Empty input gives an empty list rather than one empty statement.
        if (tokens.isEmpty()) {
            return statements;
        }

        line = new AtomicInteger(tokens.get(0).line);
        Statement statement = new Statement();

        for (AbstractToken token : tokens) {
            if (line.get() != token.line) {
                if ( ! statement.list().isEmpty() && isContinuationChar(statement.list().get(statement.size() - 1).value)) {
                    line.set(token.line);
                } else {
                    statements.add(statement);
                    statement = new Statement();
                    line.set(token.line);
                }
            }
            statement.add(token);
        }
        // Adds the last statement, which is non-empty because the input was.
        statements.add(statement);
        return statements;
    }

    private boolean isContinuationChar(String value) {
        if ("+".equals(value)) {
            return true;
        }
        if ("-".equals(value)) {
            return true;
        }
        return false;
    }
}
