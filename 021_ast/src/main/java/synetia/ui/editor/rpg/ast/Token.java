package synetia.ui.editor.rpg.ast;

public class Token {

    public int offset;
    public int lineOffset;
    public int line;
    public String value;

    public Token(int offset, int lineOffset, int line, String value) {
        this.offset = offset;
        this.lineOffset = lineOffset;
        this.line = line;
        this.value = value;
    }

    /**
     * Returns the true if the specified token is placed next to this token without space between them.
     *
     * @param follower token to check if it is next to this token.
     * @return true is the follower it placed right after this token, false otherwise.
     */
    public boolean followedBy(Token follower) {
        if (follower == null) {
            return false;
        }

        if (line == follower.line
            // Check that after the current value there isn't a space before the follower
            && lineOffset + value.length() == follower.lineOffset) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return value;
    }

}
