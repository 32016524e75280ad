/*
 * Supplies an outline control for a parent composite plus its input URI.
 */
package synetia.ui.api;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public interface IOutlinePageProvider {

  Control getOutlinePage(Composite aParent);
  
  String getInputUri();
  
}
