/*
 * Implemented by components that can switch block selection mode on or off.
 */
package synetia.ui.editor;

public interface IToggleBlockSupport
{
	public void toggleBlockSelection();
}
