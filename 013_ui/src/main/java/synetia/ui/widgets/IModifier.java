/*
 * A single string transform; LibraryList applies one to edited entries.
 */
package synetia.ui.widgets;

public interface IModifier {

  String modify(String value);

}
