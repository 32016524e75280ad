/*
 * Adds typing attributes to an AbstractVariable built from a Statement. Each attribute is filled
 * through its setter after construction and stays null until then, except compileTimeArray, which
 * starts false.
 */
package synetia.ui.editor.rpg.ast;

/**
 * Represent an RPG variable.
 */
public class Variable extends AbstractVariable {

    /**
     * Kinds of data a Variable can be tagged with through setType.
     */
    public enum Type {
        Character,
        Integer,
        UnsignedInteger,
        Boolean,
        Zoned,
        Packed,
        Pointer,
        Time,
        Timestamp,
        Date,
        Graph,
        UCS2,
        Varchar,
        BinaryDecimal,
        Float,
        Object,
        File
    }

    private Type type;
    /**
     * Decimal positions, length adjustment and ccsid are kept as the raw text given, not as parsed
     * numbers.
     */
    private String decimalPositions;
    private String lengthAdjustment;
    /**
     * This is a boxed Boolean and the setter accepts null, so getCompileTimeArray can return null
     * despite the false default.
     */
    private Boolean compileTimeArray = false;
    private String ccsid;

    public Variable(Statement statement) {
        super(statement);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getDecimalPositions() {
        return decimalPositions;
    }

    public void setDecimalPositions(String decimalPositions) {
        this.decimalPositions = decimalPositions;
    }

    public String getLengthAdjustment() {
        return lengthAdjustment;
    }

    public void setLengthAdjustment(String lengthAdjustment) {
        this.lengthAdjustment = lengthAdjustment;
    }

    public Boolean getCompileTimeArray() {
        return compileTimeArray;
    }

    public void setCompileTimeArray(Boolean compileTimeArray) {
        this.compileTimeArray = compileTimeArray;
    }

    public String getCcsid() {
        return ccsid;
    }

    public void setCcsid(String ccsid) {
        this.ccsid = ccsid;
    }

}
