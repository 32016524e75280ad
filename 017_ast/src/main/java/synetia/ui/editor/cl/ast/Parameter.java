/*
 * Pairs a program parameter token with the PGM statement it came from.
 */
package synetia.ui.editor.cl.ast;

import org.apache.commons.lang3.StringUtils;

public class Parameter {
    public final Statement statement;
    public final AbstractToken token;

    public Parameter(Statement statement, AbstractToken token) {
        this.statement = statement;
        this.token = token;
    }

    public String getName() {
        // Strips every leading ampersand, so &CUST gives CUST; a null value gives null.
        return StringUtils.stripStart(token.value, "&");
    }

    @Override
    public String toString() {
        return getName();
    }
}
