/*
 * Mutable base for source tokens: character offset, line number and text.
 */
package synetia.ui.editor.cl.ast;

public abstract class AbstractToken {
    public int offset;
    public int line;
    public String value;
}
