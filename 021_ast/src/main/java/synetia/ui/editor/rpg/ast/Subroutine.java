package synetia.ui.editor.rpg.ast;

import java.util.List;

/**
 * A begsr ... endsr block; the statements run from begsr through the closing statement.
 */
public class Subroutine extends Element {

    /**
     * May be null. Then toString gives an empty label and the inherited name is never set.
     */
    private final Token name;

    /**
     * The name token may be null for a begsr without a name.
     */
    public Subroutine(List<Statement> statements, Token name) {
        super(statements);
        this.name = name;
        if (name != null) {
            setName(name.value);
        }
    }

    public Token name() {
        return name;
    }

    @Override
    public String toString() {
        // Null-safe, so an unnamed begsr can still be listed.
        return name == null ? "" : name.value;
    }

}
