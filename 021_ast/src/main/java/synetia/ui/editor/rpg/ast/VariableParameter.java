/*
 * A Variable that also records how it is passed and a list of options, all set after construction.
 */
package synetia.ui.editor.rpg.ast;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a variable used as a parameter.
 */
public class VariableParameter extends Variable implements synetia.ui.editor.rpg.ast.Parameter {

    /**
     * The two flags are independent; nothing stops both, or neither, from being true.
     */
    private boolean passedByRef = false;
    private boolean passedByValue = false;
    /**
     * Duplicates are kept; hasOption tests with equals, and getOptions returns this live list.
     */
    private List<Option> options = new ArrayList<Option>();

    public VariableParameter(Statement statement) {
        super(statement);
    }

    public void setPassedByRef(boolean value) {
        passedByRef = value;
    }

    public boolean isPassedByRef() {
        return passedByRef;
    }

    public void setPassedByValue(boolean value) {
        passedByValue = value;
    }

    public boolean isPassedByValue() {
        return passedByValue;
    }

    public void addOption(Option option) {
        options.add(option);
    }

    public boolean hasOption(Option option) {
        return options.contains(option);
    }

    public List<Option> getOptions() {
        return options;
    }

}
