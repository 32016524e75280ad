/*
 * Implemented by components that can toggle comments in their own text.
 */
package synetia.ui.editor;

public interface IToggleCommentSupport
{
	public void toggleComment();
}
