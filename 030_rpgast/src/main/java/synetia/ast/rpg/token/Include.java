package synetia.ast.rpg.token;

import synetia.ast.rpg.tokenizer.Token;

/**
 * A /COPY or /INCLUDE directive. The value is the directive as written (upper case), the included
 * file is its argument as written, e.g. QRPGLESRC,CUSTPR or '/home/src/custpr.rpgle'.
 */
public class Include extends Token {

    private final String includedFile;

    /**
     * The Token value is the directive, such as "/COPY", so getValue and toString differ.
     */
    public Include(String directive, String includedFile, int lineNumber) {
        super(directive, lineNumber);
        this.includedFile = includedFile;
    }

    public String getIncludedFile() {
        return includedFile;
    }

    @Override
    public String toString() {
        // Shows the file, not the directive that Token.toString would show.
        return includedFile;
    }
}
