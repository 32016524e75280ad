/*
 * Text editor whose isEditable always returns false; EDITOR_ID identifies it.
 */
package com.calnemex.common.ui.util;

import org.eclipse.ui.editors.text.TextEditor;

public class ReadOnlyTextEditor extends TextEditor {
    public static final String EDITOR_ID = "com.calnemex.common.ui.util.ReadOnlyTextEditor";
    
    public boolean isEditable() {
        return false;
    }
}
