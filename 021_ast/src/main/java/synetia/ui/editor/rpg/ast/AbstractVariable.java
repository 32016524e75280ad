/*
 * A plain holder for the keyword values a declaration can carry, kept as raw strings, plus the INZ
 * tokens and the init, export and import flags. Setters store values as given, with no checks
 * between them.
 */
package synetia.ui.editor.rpg.ast;

import java.util.List;

/**
 * Common part of variables and data structures: the declared name (kept in Element), and the
 * keyword values the parser reads as raw source text.
 */
public abstract class AbstractVariable extends Element {

    /**
     * like and arraySize have package access, so classes of this package can set them without the
     * setters.
     */
    String like;
    String arraySize;
    private String length;
    private String likeFile;
    private String based;
    private String externalName;
    /**
     * Stays null until setInitValue is called, so null and the empty list for inz without
     * arguments are two different states.
     */
    private List<Token> initValue;
    private boolean initialized = false;
    /**
     * Declared as a boxed Boolean, but it starts as false and the setter takes a primitive, so
     * getExported never returns null.
     */
    private Boolean exported = false;
    private boolean imported = false;

    public AbstractVariable(Statement statement) {
        super(statement);
    }

    public String getLike() {
        return like;
    }

    public void setLike(String like) {
        this.like = like;
    }

    public String getArraySize() {
        return arraySize;
    }

    public void setArraySize(String arraySize) {
        this.arraySize = arraySize;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getLikeFile() {
        return likeFile;
    }

    public void setLikeFile(String likeFile) {
        this.likeFile = likeFile;
    }

    public String getBased() {
        return based;
    }

    public void setBased(String based) {
        this.based = based;
    }

    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    /**
     * The tokens between the parentheses of inz, or an empty list for inz without arguments.
     */
    public List<Token> getInitValue() {
        return initValue;
    }

    public void setInitValue(List<Token> initValue) {
        this.initValue = initValue;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public Boolean getExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

}
