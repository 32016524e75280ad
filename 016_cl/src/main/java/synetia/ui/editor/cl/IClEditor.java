package synetia.ui.editor.cl;

import org.eclipse.jface.text.BadLocationException;

/**
 * Common interface for CL editors (such as members, stream files, and spool files).
 */
public interface IClEditor
{
    /**
     * Get the latest CL AST, if any known. May still be initialized. May be
     * inconsistent with the actual source code when it comes to source markers.
     */
    Object getAst();

    /**
     * Highlight an object or token in the editor.
     */
    void highlight(Object obj);

    /**
     * Comment or uncomment the selected lines.
     */
    void toggleComment() throws BadLocationException;
}
