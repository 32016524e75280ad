/*
 * Holds the ordered, growable list of tokens making up one statement, with helpers to inspect its
 * first token and print it.
 */
package synetia.ui.editor.rpg.ast;

import java.util.LinkedList;
import java.util.List;

/** A statement is a list of tokens.
 *
 * Statements are terminated by a ;, or by end of line for directives and comments.
 */
public class Statement {

    private List<Token> tokens = new LinkedList<Token>();

    public Statement() {
    }

    public Statement(Token token) {
        this();
        this.tokens.add(token);
    }

    public void add(Token token) {
        tokens.add(token);
    }

    /**
     * Returns the internal list itself, so changes made through it change the statement.
     */
    public List<Token> list() {
        return tokens;
    }

    public int size() {
        return tokens.size();
    }

    /**
     * Throws on an empty statement, unlike getFirstToken, which returns null.
     */
    public int getFirstLine() {
        return tokens.get(0).line;
    }

    public Token getFirstToken() {
        return tokens.isEmpty() ? null : tokens.get(0);
    }

    public boolean startsWith(String startValue) {
        return tokens.isEmpty() ? false : tokens.get(0).value.equalsIgnoreCase(startValue);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Token token : tokens) {
            sb.append(token.value);
            sb.append(" ");
        }
        // Values are joined with single spaces, so the original spacing is not kept.
        return sb.toString().trim();
    }

}
