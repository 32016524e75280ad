/*
 * Toggles comments in the given text viewer, passing any failure up as an exception.
 */
package synetia.ui.editor;

import org.eclipse.jface.text.TextViewer;

public interface IToggleCommentAdapter
{
	public void toggleComment(TextViewer viewer) throws Exception;
}
