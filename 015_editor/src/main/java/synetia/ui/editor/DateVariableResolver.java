/*
 * Resolves the "date" variable to today's date in the default locale's short format, and returns
 * null for any other variable name.
 */
package synetia.ui.editor;

import java.text.DateFormat;
import java.util.Date;

/**
 * This class resolves the date variable in templates.
 */
public class DateVariableResolver implements ITemplateVariableResolver {

    /**
     * One formatter instance is reused for every call on this resolver.
     */
    private DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);

    @Override
    public String resolve(String variable) {
        if("date".equals(variable)) {
            return formatter.format(new Date());
        }

        return null;
    }

}
