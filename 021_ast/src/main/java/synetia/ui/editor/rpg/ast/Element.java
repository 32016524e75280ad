/*
 * Base for parsed items: an ordered list of statements, the first and last giving the item's start
 * and end tokens, and an optional name that equality uses together with the statements.
 */
package synetia.ui.editor.rpg.ast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Element {

    private List<Statement> statements = new ArrayList<>();

    public Element(Statement statement) {
        this.statements.add(statement);
    }

    /**
     * Stores the given list itself, so addStatements writes into the caller's list and throws if
     * that list cannot be changed.
     */
    public Element(List<Statement> statements) {
        this.statements = statements;
    }

    public Statement getStatement() {
        return getFirst();
    }

    public Statement getFirst() {
        return statements.get(0);
    }

    public Statement getLast() {
        return statements.get(statements.size() - 1);
    }

    /**
     * getStart and getEnd both throw if the statement list is empty or the edge statement has no
     * tokens.
     */
    public Token getStart() {
        return getFirst().list().get(0);
    }

    public Token getEnd() {
        List<Token> tokens = getLast().list();
        return tokens.get(tokens.size()-1);
    }

    public List<Statement> getStatements() {
        return Collections.unmodifiableList(statements);
    }

    public Element addStatements(Statement... statements) {
        this.statements.addAll(Arrays.asList(statements));
        return this;
    }

    String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, statements);
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a base instance, even
     * with equal name and statements.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Element other = (Element) obj;
        if (Objects.equals(name, other.name) && Objects.equals(statements, other.statements)) {
            return true;
        }
        return false;
    }

}
