/*
 * Three dialog buttons, each pairing a message key for its label with a position index from 0 to
 * 2.
 */
package synetia.ui.editor.script;

public enum MessageButton {

  DONT_SAVE("common.saveno", 0),
  CANCEL("common.cancel", 1),
  SAVE("common.save", 2);

  public final String nameId;

  public final int position;

  private MessageButton(final String name, final int position) {
    this.nameId = name;
    this.position = position;
  }

}
