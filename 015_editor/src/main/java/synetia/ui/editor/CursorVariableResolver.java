package synetia.ui.editor;

/**
 * This class resolves the cursor variable in templates.
 */
public class CursorVariableResolver implements ITemplateVariableResolver {

    @Override
    public String resolve(String variable) {
        if("cursor".equals(variable)) {
            // Returns an empty string so the variable disappears; null means the variable is not
            // handled here.
            return "";
        }

        return null;
    }

}
