package synetia.ui.editor.rpg.ast;

public class StartToken extends Token {

    /**
     * Fixed marker token on line 1, at offset 0.
     */
    public StartToken() {
        super(0, 0, 1, "**FREE");
    }

}
