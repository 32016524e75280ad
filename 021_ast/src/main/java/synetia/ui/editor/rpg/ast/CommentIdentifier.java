/*
 * A CompositeToken built from a token list, adding no behaviour.
 */
package synetia.ui.editor.rpg.ast;

import java.util.List;

public class CommentIdentifier extends CompositeToken {

    public CommentIdentifier(List<Token> tokens) {
        super(tokens);
    }

}
