/*
 * Editor contract adding input URI and read-only state to find/replace support.
 */
package synetia.ui.api;

public interface IEditor extends IFindReplaceSupport {

  String getInputUri();
  
  boolean isReadOnly();
  
}
