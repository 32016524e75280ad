/*
 * Provides a title and content text for printing.
 */
package synetia.ui.api;

public interface IPrintable {

  String getTitle();
  
  String getContent();
  
}
