/*
 * A label name as its own token, copied from the token before a colon.
 */
package synetia.ui.editor.cl.ast;

public class Label extends Token {
    public Label(int offset, int line, String value) {
        super(offset, line, value);
    }

    /**
     * Copies offset, line and value; the source token itself is not kept.
     */
    public Label(AbstractToken token) {
        super(token.offset, token.line, token.value);
    }
}
