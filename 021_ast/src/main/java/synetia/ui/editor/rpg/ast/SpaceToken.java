/*
 * A Token holding a run of blanks put back inside string literals.
 */
package synetia.ui.editor.rpg.ast;

public class SpaceToken extends Token {

    public SpaceToken(int offset, int lineOffset, int line, String value) {
        super(offset, lineOffset, line, value);
    }

}
