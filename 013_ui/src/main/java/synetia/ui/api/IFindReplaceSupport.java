/*
 * Exposes document and viewer so find/replace can operate on them.
 */
package synetia.ui.api;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

public interface IFindReplaceSupport {

  IDocument getDocument();

  ITextViewer getViewer();
  
}
