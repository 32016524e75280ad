/*
 * Groups the preprocessed tokens into Statements in one pass. A statement normally runs up to and
 * including a semicolon. When the current statement is still empty, a compiler instruction
 * (upper-cased match) or a listed directive (lower-cased match) takes its whole line instead, and
 * a CommentIdentifier always takes the rest of its line. Tokens left without a closing semicolon
 * form a final statement.
 */
package synetia.ui.editor.rpg.ast;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

/** Process token to find valid statements.
 *
 * A statement is a collection of tokens.
 */
public class TokenProcessor {

    private List<String> compilerInstructions = Arrays.asList("**FREE", "**CTDATA", "**FTRANS", "**ALTSEQ");

    // Define supported compiler directives
    private List<String> compilerDirectives = Arrays.asList("/include", "/title", "/set", "/restore", "/if", "/endif",
            "/copy", "/define", "/eject", "/space", "/else", "/elseif", "/free", "/end-free", "/eof", "/undefine");

    public List<Statement> process(List<Token> tokens) {
        List<Statement> statements = new LinkedList<Statement>();

        if (tokens.isEmpty()) {
            return statements;
        }
        AtomicInteger line = new AtomicInteger(tokens.get(0).line);
        Statement statement = new Statement();

        ListIterator<Token> iterator = tokens.listIterator();
        while (iterator.hasNext()) {
            Token token = iterator.next();
            line.set(token.line);
            if (statement.size() == 0 && (compilerInstructions.contains(token.value.toUpperCase()))) {
                // Check if start of compiler instruction
                statement = processLine(iterator, token);
                statements.add(statement);
                statement = new Statement();
            } else if (statement.size() == 0 && compilerDirectives.contains(token.value.toLowerCase())) {
                // Compiler directives have the same rule, take the whole line
                statement = processLine(iterator, token);
                statements.add(statement);
                statement = new Statement();
            } else if (token instanceof CommentIdentifier) {
                statements.add(processLine(iterator, token));
            } else if (token.value.equals(";")) {
                // Statement break
                statement.add(token);
                statements.add(statement);
                statement = new Statement();
            } else {
                statement.add(token);
            }
        }

        if (statement.size() > 0) {
            statements.add(statement);
        }

        return statements;
    }

    private Statement processLine(ListIterator<Token> iterator, Token token) {
        AtomicInteger line = new AtomicInteger(token.line);
        Statement statement = new Statement();
        boolean end = false;
        while (line.get() == token.line) {
            statement.add(token);
            if (!iterator.hasNext()) {
                end = true;
                break;
            }
            token = iterator.next();
        }
        if (!end) {
            token = iterator.previous();
        }
        return statement;
    }

}
