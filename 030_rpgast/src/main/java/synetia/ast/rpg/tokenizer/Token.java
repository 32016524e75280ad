package synetia.ast.rpg.tokenizer;

/**
 * A named piece of the source (file, subroutine, directive, keyword) and the 1-based line it is
 * written on.
 */
public class Token {

    private final String value;
    private final int lineNumber;

    /**
     * The line number is 1-based, but a control option gets 0 when no ctl-opt line is found.
     */
    public Token(String value, int lineNumber) {
        this.value = value;
        this.lineNumber = lineNumber;
    }

    public String getValue() {
        return value;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String toString() {
        return value;
    }
}
