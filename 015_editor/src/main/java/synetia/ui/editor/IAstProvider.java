/*
 * Exposes a syntax tree of unspecified type, returned as a plain Object.
 */
package synetia.ui.editor;

public interface IAstProvider
{
	public Object getAst();
}
