/*
 * A data structure that can also serve as a procedure parameter, adding pass-by-reference and
 * pass-by-value flags and a list of parameter options.
 */
package synetia.ui.editor.rpg.ast;

import java.util.ArrayList;
import java.util.List;

public class DataStructureParameter extends DataStructure implements Parameter {

    public DataStructureParameter(Statement statement) {
        super(statement);
    }

    /**
     * The two flags are set independently; nothing here stops both from being true.
     */
    private boolean passedByRef = false;
    private boolean passedByValue = false;
    /**
     * Duplicates are kept; hasOption checks enum equality and getOptions returns the list itself.
     */
    private List<Option> options = new ArrayList<>();

    @Override
    public void setPassedByRef(boolean value) {
        this.passedByRef = value;
    }

    @Override
    public boolean isPassedByRef() {
        return this.passedByRef;
    }

    @Override
    public void setPassedByValue(boolean value) {
        this.passedByValue = value;
    }

    @Override
    public boolean isPassedByValue() {
        return this.passedByValue;
    }

    @Override
    public void addOption(Option option) {
        options.add(option);
    }

    @Override
    public boolean hasOption(Option option) {
        return options.contains(option);
    }

    @Override
    public List<Option> getOptions() {
        return options;
    }


}
