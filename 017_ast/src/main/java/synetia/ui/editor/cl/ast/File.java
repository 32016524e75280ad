/*
 * Holds one file declaration read from a DCLF statement: the statement itself, and for each
 * keyword the token it came from and its text. The setters for file, library, record format and
 * open id copy the token's value into the string field only when the token is not null. A null
 * token therefore leaves the previous string in place, including the *LIBL and *ALL defaults. The
 * other four token setters store only the token.
 */
package synetia.ui.editor.cl.ast;

public class File {
    private Statement statement;
    private AbstractToken fileToken;
    private String file;
    private AbstractToken libraryToken;
    /**
     * Library used when the declaration names none; only a non-null library token replaces it.
     */
    private String library = "*LIBL";
    private AbstractToken recordFormatToken;
    /**
     * Record format used when none is given; getParameterValue returns null for an empty or
     * missing value, and that keeps this default.
     */
    private String recordFormat = "*ALL";
    private AbstractToken openIdToken;
    private String openId;
    private AbstractToken allowVariableLengthToken;
    private String allowVariableLength;
    private AbstractToken allowNullToken;
    private String allowNull;
    private AbstractToken allowGraphicToken;
    private String allowGraphic;
    private AbstractToken declareBinaryFieldsToken;
    private String declareBinaryFields;

    public Statement getStatement() {
        return statement;
    }

    public void setStatement(Statement statement) {
        this.statement = statement;
    }

    public AbstractToken getFileToken() {
        return fileToken;
    }

    public void setFileToken(AbstractToken fileToken) {
        this.fileToken = fileToken;
        // A null token keeps the earlier file name, so setting the token to null does not clear
        // getFile.
        if (fileToken != null) {
            this.file = fileToken.value;
        }
    }

    public String getFile() {
        return file;
    }

    public AbstractToken getLibraryToken() {
        return libraryToken;
    }

    public void setLibraryToken(AbstractToken libraryToken) {
        this.libraryToken = libraryToken;
        if (libraryToken != null) {
            // Overwrites the *LIBL default, including when a positional name moves the file token
            // here.
            this.library = libraryToken.value;
        }
    }

    public String getLibrary() {
        return library;
    }

    public AbstractToken getRecordFormatToken() {
        return recordFormatToken;
    }

    public void setRecordFormatToken(AbstractToken recordFormatToken) {
        this.recordFormatToken = recordFormatToken;
        if (recordFormatToken != null) {
            this.recordFormat = recordFormatToken.value;
        }
    }

    public String getRecordFormat() {
        return recordFormat;
    }

    public AbstractToken getOpenIdToken() {
        return openIdToken;
    }

    public void setOpenIdToken(AbstractToken openIdToken) {
        this.openIdToken = openIdToken;
        if (openIdToken != null) {
            this.openId = openIdToken.value;
        }
    }

    public String getOpenId() {
        return openId;
    }

    public AbstractToken getAllowVariableLengthToken() {
        return allowVariableLengthToken;
    }

    public void setAllowVariableLengthToken(AbstractToken allowVariableLengthToken) {
        this.allowVariableLengthToken = allowVariableLengthToken;
    }

    public String getAllowVariableLength() {
        return allowVariableLength;
    }

    public AbstractToken getAllowNullToken() {
        return allowNullToken;
    }

    public void setAllowNullToken(AbstractToken allowNullToken) {
        this.allowNullToken = allowNullToken;
    }

    public String getAllowNull() {
        return allowNull;
    }

    public AbstractToken getAllowGraphicToken() {
        return allowGraphicToken;
    }

    public void setAllowGraphicToken(AbstractToken allowGraphicToken) {
        this.allowGraphicToken = allowGraphicToken;
    }

    public String getAllowGraphic() {
        return allowGraphic;
    }

    public AbstractToken getDeclareBinaryFieldsToken() {
        return declareBinaryFieldsToken;
    }

    public void setDeclareBinaryFieldsToken(AbstractToken declareBinaryFieldsToken) {
        this.declareBinaryFieldsToken = declareBinaryFieldsToken;
    }

    public String getDeclareBinaryFields() {
        return declareBinaryFields;
    }

    @Override
    public String toString() {
        // Renders library/file, e.g. *LIBL/CUSTF when only the file was given; a missing file
        // prints as null.
        return this.library + "/" + this.file;
    }
}
