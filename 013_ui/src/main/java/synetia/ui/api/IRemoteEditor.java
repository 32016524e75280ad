/*
 * Extends editors with range highlighting by offset and length, overwrite mode, loading and
 * readiness.
 */
package synetia.ui.api;

import org.eclipse.jface.text.source.ISourceViewer;

public interface IRemoteEditor extends IEditor {

  public void highlightCodeRange(int iStart, int iLength);

  public boolean isOverwriteMode();
  
  public ISourceViewer getViewer();

  public void load();
  
  public boolean isReady();
}
