/*
 * Callback through which a caller hands over a JFace text document.
 */
package synetia.ui.editor;

import org.eclipse.jface.text.IDocument;

public interface IDocumentReceiver
{
	public void receiveDocument(IDocument document);
}
