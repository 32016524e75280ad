package synetia.ui.editor.rpg.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The dcl-pi ... end-pi part of a procedure: its return value and parameters in source order.
 */
public class ProcedureInterface {

    /**
     * The dcl-pi ... end-pi statements themselves, kept apart from the parameters read from them.
     */
    private final List<Statement> statements = new ArrayList<>();
    private final List<Parameter> parameters = new ArrayList<>();
    private String name;
    /**
     * A Variable or a DataStructure; null for a procedure without return value.
     */
    private Object returnValue;

    public void addStatement(Statement statement) {
        statements.add(statement);
    }

    public List<Statement> getStatements() {
        // Read-only view; entries are added only through addStatement, so source order is kept.
        return Collections.unmodifiableList(statements);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
        // Read-only view; entries are added only through addParameter, so the order of the dcl-pi
        // lines is kept.
        return Collections.unmodifiableList(parameters);
    }

}
