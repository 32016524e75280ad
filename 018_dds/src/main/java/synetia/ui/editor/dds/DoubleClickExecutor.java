/*
 * Supplies the DDS content type id to the inherited double-click handling.
 */
package synetia.ui.editor.dds;

import synetia.ui.editor.AbstractDoubleClickExecutor;

public class DoubleClickExecutor extends AbstractDoubleClickExecutor {
    @Override
    protected String getContentTypeId() {
        return "synetia.ui.editor.dds";
    }
}
