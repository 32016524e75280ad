/*
 * Starts a new, empty script in the script view. When the part has unsaved changes, it first asks
 * whether to discard them, cancel, or save.
 */
package synetia.ui.editor.script.handler;

import jakarta.inject.Named;

import synetia.i18n.Messages;
import synetia.ui.editor.script.MessageButton;
import synetia.ui.editor.script.ScriptView;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class NewScriptHandler {

  @Execute
  public void execute(MPart part, @Named("activeShell") Shell shell) {
    Object partObject =  part.getObject();
    if (partObject == null) {
      return;
    }
    // The cast assumes the handler is only bound to the script view part.
    ScriptView view = (ScriptView)partObject;
    if (part.isDirty()) {
      String scriptName = view.getScriptFile() == null ? 
          Messages.editor_script_save_unnamedscript : 
            view.getScriptFile().getName();
      // The labels are passed in the order don't save, cancel, save, and the returned button index
      // is matched against the MessageButton positions.
      int selectedButton = MessageDialog.open(MessageDialog.QUESTION, shell, Messages.common_save, 
          String.format(Messages.editor_script_save_change, scriptName), MessageDialog.NONE, 
          new String[] {Messages.common_saveno, Messages.common_cancel, Messages.common_save});
      if (selectedButton == MessageButton.DONT_SAVE.position) {
        view.newScript();
      } else if (selectedButton == MessageButton.SAVE.position) {
        // In this branch the content is persisted and newScript is not called.
        view.persist(shell);
      } else if (selectedButton == MessageButton.CANCEL.position) {
        // Cancelled: nothing to do.
      }
    } else {
      view.newScript();
    }
  }

}
