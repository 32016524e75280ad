/*
 * Contract for parameters: passing flags and a list of options.
 */
package synetia.ui.editor.rpg.ast;

import java.util.List;

public interface Parameter {

    void setPassedByRef(boolean value);

    boolean isPassedByRef();

    void setPassedByValue(boolean value);

    boolean isPassedByValue();

    void addOption(Option option);

    boolean hasOption(Option option);

    List<Option> getOptions();

    public enum Option {
        nopass, omit, string, nullind, varsize, trim, rightadj;

        /**
         * Prefixes the constant's name with an asterisk, e.g. omit gives "*omit".
         */
        public String code() {
            return "*" + super.name();
        }
    }

}
