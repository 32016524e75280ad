/*
 * Concrete token that sets all three fields at construction and prints as its text.
 */
package synetia.ui.editor.cl.ast;

public class Token extends AbstractToken {
    public Token(int offset, int line, String value) {
        this.offset = offset;
        this.line = line;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
