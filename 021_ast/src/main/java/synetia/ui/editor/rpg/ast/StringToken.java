/*
 * Collects the pieces of a string literal; whenever an added token's value ends in - or +, the
 * last character of the accumulated value is dropped.
 */
package synetia.ui.editor.rpg.ast;

public class StringToken extends CompositeToken {

    public StringToken(Token token) {
        super(token);
        this.supportEllipsisContinuation = false;
    }

    @Override
    public void add(Token token) {
        super.add(token);
        if (token.value.endsWith("-") ||
            token.value.endsWith("+")) {
            // Continuation char, remove
            value = value.substring(0, value.length() - 1);
        }
    }

}
