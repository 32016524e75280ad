/*
 * A control-flow element named by a token, which must be non-null because the constructor reads
 * its value.
 */
package synetia.ui.editor.rpg.ast;

public class ControlFlow extends Element {

    public final Token name;
    public ControlFlow(Statement statement, Token name) {
        super(statement);
        this.name = name;
        this.setName(name.value);
    }

    @Override
    public String toString() {
        return name == null ? "" : name.value;
    }

}
