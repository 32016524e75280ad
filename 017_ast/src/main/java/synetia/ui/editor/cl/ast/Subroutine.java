/*
 * Records a subroutine as its ordered statements, from the SUBR statement through the ENDSUBR
 * statement as the parser feeds them in, with its name taken from a token.
 */
package synetia.ui.editor.cl.ast;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Subroutine {
    private LinkedList<Statement> statements = new LinkedList<Statement>();
    private String name;
    private AbstractToken nameToken;

    public void addStatement(Statement st) {
        statements.add(st);
    }

    public void addStatements(List<Statement> statements) {
        this.statements.addAll(statements);
    }

    public List<Statement> list() {
        return Collections.unmodifiableList(statements);
    }

    public String getName() {
        return name;
    }

    public AbstractToken getNameToken() {
        return nameToken;
    }

    public void setNameToken(AbstractToken nameToken) {
        this.nameToken = nameToken;
        // A null name token leaves the name unchanged, so a SUBR without a readable name keeps
        // name null.
        if (nameToken != null) {
            this.name = nameToken.value;
        }
    }

    public AbstractToken getStart() {
        // Start and end return null for an empty subroutine; otherwise they take the first token
        // of the first statement and the last token of the last, which requires those statements
        // to be non-empty.
        if (statements.isEmpty()) {
            return null;
        }
        return statements.getFirst().list().get(0);
    }

    public AbstractToken getEnd() {
        if (statements.isEmpty()) {
            return null;
        }
        List<AbstractToken> tokens = statements.getLast().list();
        return tokens.get(tokens.size() - 1);
    }

    @Override
    public String toString() {
        // Null when no name was set.
        return name;
    }
}
