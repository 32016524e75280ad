/*
 * A named constant declaration holding its name token and value text; the token must be non-null,
 * as the constructor reads its value.
 */
package synetia.ui.editor.rpg.ast;

public class Constant extends Element {

    public final Token name;
    public final String value;

    public Constant(Statement statement, Token name, String value) {
        super(statement);
        this.name = name;
        this.setName(name.value);
        this.value = value;
    }

    @Override
    public String toString() {
        return name == null ? "" : name.value;
    }

}
