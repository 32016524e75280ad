/*
 * An ordered, growable run of tokens forming one logical statement, which may span several source
 * lines.
 */
package synetia.ui.editor.cl.ast;

import java.util.LinkedList;
import java.util.List;

public class Statement {
    private List<AbstractToken> tokens = new LinkedList<AbstractToken>();

    public void add(AbstractToken token) {
        tokens.add(token);
    }

    /**
     * Returns the live list, not a copy; callers that add to it or remove from it change the
     * statement.
     */
    public List<AbstractToken> list() {
        return tokens;
    }

    public int size() {
        return tokens.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        for (AbstractToken token : tokens) {
            sb.append(token.value);
            sb.append(" ");
        }

        // Joins token values with single spaces and trims the trailing one.
        return sb.toString().trim();
    }
}
