/*
 * Holds what the parser collected for one prototype declaration: an ordered parameter list, an
 * untyped return value, an external procedure or program name and a flag. Everything except the
 * statement is set from outside after construction. Parameters only grow through addParameter and
 * are read back as a read-only view. toString gives the element name, so the prototype shows by
 * that name.
 */
package synetia.ui.editor.rpg.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A dcl-pr ... end-pr declaration with its return value, parameters and external name.
 */
public class Prototype extends Element {

    /**
     * Keeps declaration order, so index 0 is the first declared parameter; getParameters wraps
     * this list, so callers cannot change it through that view.
     */
    private final List<Parameter> parameters = new ArrayList<>();
    /**
     * A Variable or a DataStructure; null for a prototype without return value.
     */
    private Object returnValue;
    /**
     * The parser tests expect extproc('GETNAME') to arrive here with its quotes kept, as
     * 'GETNAME'.
     */
    private String externalProcedure;
    /**
     * For a bare extpgm keyword the parser tests expect the prototype name in upper case, such as
     * LOADCUSTOMER.
     */
    private String externalProgram;
    private boolean returnParameter = false;

    public Prototype(Statement statement) {
        super(statement);
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }

    public List<Parameter> getParameters() {
        return Collections.unmodifiableList(parameters);
    }

    public String getExternalProcedure() {
        return externalProcedure;
    }

    public void setExternalProcedure(String externalProcedure) {
        this.externalProcedure = externalProcedure;
    }

    public String getExternalProgram() {
        return externalProgram;
    }

    public void setExternalProgram(String externalProgram) {
        this.externalProgram = externalProgram;
    }

    public boolean isReturnParameter() {
        return returnParameter;
    }

    public void setReturnParameter(boolean returnParameter) {
        this.returnParameter = returnParameter;
    }

    @Override
    public String toString() {
        return getName();
    }

}
