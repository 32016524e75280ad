/*
 * Saves the script view's content through its persist method. The command is enabled only while
 * the part has unsaved changes.
 */
package synetia.ui.editor.script.handler;

import jakarta.inject.Named;

import synetia.ui.editor.script.ScriptView;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.widgets.Shell;

public class SaveScriptHandler {

  @CanExecute
  public boolean canExecute(MPart part) {
    return part.isDirty();
  }

  @Execute
  public void execute(MPart part, @Named("activeShell") Shell shell) {
    Object partObject =  part.getObject();
    if (partObject == null) {
      return;
    }
    ScriptView view = (ScriptView)partObject;
    view.persist(shell);
  }
  
}
