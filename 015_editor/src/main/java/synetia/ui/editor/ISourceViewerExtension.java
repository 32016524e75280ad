/*
 * Exposes a source viewer's offset, its text document and its selection provider.
 */
package synetia.ui.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelectionProvider;

public interface ISourceViewerExtension
{
	public int getSourceViewerOffset();
	public IDocument getDocument();
	public ISelectionProvider getSelectionProvider();
}
