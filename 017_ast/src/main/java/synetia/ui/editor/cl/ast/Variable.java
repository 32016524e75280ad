/*
 * Holds one variable declaration: the tokens for its name, type, length and decimal positions, the
 * values parsed from them, and the statement it belongs to. setTypeToken maps a type keyword to a
 * Type and fills in default sizes only where none is set yet. A length token set before the type
 * therefore keeps its value, while one set after replaces the default.
 */
package synetia.ui.editor.cl.ast;

import org.apache.commons.lang3.StringUtils;

public class Variable {
    
    public enum Type {
        Character,
        Integer,
        UnsignedInteger,
        Boolean,
        Decimal,
        Pointer
    }
    
    private Statement statement;
    
    private AbstractToken name;
    
    private AbstractToken typeToken;
    private Type type;
    
    private AbstractToken lengthToken;
    private Integer length;
    
    private AbstractToken decPosToken;
    private Integer decimalPositions;

    public void setName(AbstractToken token) {
        name = token;
    }

    public AbstractToken getName() {
        return name;
    }

    @Override
    public String toString() {
        return name != null ? name.value : null;
    }

    public Type getType() {
        return type;
    }

    public AbstractToken getTypeToken() {
        return typeToken;
    }

    /**
     * Keywords match case-insensitively. A null token clears only the type, and an unrecognized
     * keyword is stored but leaves type and length as they were. *PTR sets no length. For example,
     * *char with no length gives Character with 5000, but after a length token of 10 the length
     * stays 10.
     */
    public void setTypeToken(AbstractToken token) {
        this.typeToken = token;
        if (token == null) {
            this.type = null;
            return;
        }
        if ("*CHAR".equalsIgnoreCase(token.value)) {
            this.type = Type.Character;
            this.length = length == null ? 5000 : length;
        } else if ("*INT".equalsIgnoreCase(token.value)) {
            this.type = Type.Integer;
            this.length = length == null ? 4 : length;
        } else if ("*UINT".equalsIgnoreCase(token.value)) {
            this.type = Type.UnsignedInteger;
            this.length = length == null ? 4 : length;
        } else if ("*LGL".equalsIgnoreCase(token.value)) {
            this.type = Type.Boolean;
            this.length = length == null ? 1 : length;
        } else if ("*PTR".equalsIgnoreCase(token.value)) {
            this.type = Type.Pointer;
        } else if ("*DEC".equalsIgnoreCase(token.value)) {
            this.type = Type.Decimal;
            this.length = length == null ? 15 : length;            
            // Each default applies on its own, so a length already set to 7 still gets 9 decimal
            // positions.
            this.decimalPositions = decimalPositions == null ? 9 : decimalPositions;            
        }
 
    }

    public Integer getLength() {
        return length;
    }

    public AbstractToken getLengthToken() {
        return lengthToken;
    }

    /**
     * The token must not be null. Only an all-digit value is parsed, so 5.2 or -1 leaves length
     * unchanged while the token is still stored; digits beyond int range make parseInt throw
     * NumberFormatException.
     */
    public void setLengthToken(AbstractToken token) {
        this.lengthToken = token;
        if (StringUtils.isNumeric(token.value)) {
            this.length = Integer.parseInt(token.value);
        }
    }
    
    /**
     * Same parsing rules as setLengthToken, applied to the decimal positions.
     */
    public void setDecimalPositionToken(AbstractToken token) {
        this.decPosToken = token;
        if (StringUtils.isNumeric(token.value)) {
            this.decimalPositions = Integer.parseInt(token.value);
        }     
    }

    public Integer getDecimalPositions() {
        return decimalPositions;
    }

    public AbstractToken getDecPosToken() {
        return decPosToken;
    }

    public Statement getStatement() {
        return statement;
    }

    public void setStatement(Statement statement) {
        this.statement = statement;
    }

}
