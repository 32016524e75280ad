/*
 * Ties the inherited double-click handling to the Markdown content type through its id.
 */
package synetia.ui.editor.markdown;

import synetia.ui.editor.AbstractDoubleClickExecutor;

public class DoubleClickExecutor extends AbstractDoubleClickExecutor {

    @Override
    protected String getContentTypeId() {
        return "synetia.ui.editor.markdown";
    }
    
}
