/*
 * Holds one control option: a name token plus an ordered list of parameter tokens, read back by
 * index or by exact text.
 */
package synetia.ui.editor.rpg.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/****
 * This holds a parsed control option (CTL-OPT).
 *
 *
 */
public class ControlOption {

    private final List<Token> parameters = new ArrayList<>();
    private final Token nameToken;

    public ControlOption(Token nameToken) {
        this.nameToken = nameToken;
    }

    public String getName() {
        return nameToken.toString();
    }

    public void addParameter(String option, Token token) {
        parameters.add(token);
    }

    public String getFirst() {
        if (parameters.isEmpty()) {
            return null;
        }
        return parameters.get(0).toString();
    }

    /**
     * Returns null when i is at or past the end, e.g. get(2) with two parameters; a negative i
     * makes the list throw.
     */
    public String get(int i) {
        if (parameters.size() <= i) {
            return null;
        }
        return parameters.get(i).toString();
    }

    public List<Token> getAll() {
        return Collections.unmodifiableList(parameters);
    }

    /**
     * Matches token text exactly, with case, unlike Ast.getControlOption, which ignores case when
     * matching the name.
     */
    public boolean contains(String option) {
        for (Token token : parameters) {
            if (option.equals(token.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list is ignored, leaving the parameters unchanged.
     */
    public void addParameters(List<Token> parameters) {
        if (parameters == null) {
            return;
        }
        this.parameters.addAll(parameters);
    }

    @Override
    public String toString() {
        return nameToken.toString() + ": " + parameters;
    }
}
