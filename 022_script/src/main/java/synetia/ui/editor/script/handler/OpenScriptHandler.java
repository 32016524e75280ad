/*
 * Loads a script file into the script view. The path comes from a recent-scripts menu item, which
 * stores it under "path" in its transient data, or otherwise from a file open dialog. When the
 * part has unsaved changes, the same discard, cancel or save question as for a new script is asked
 * first, and loading only happens for the discard choice or a part with no unsaved changes.
 */
package synetia.ui.editor.script.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.editor.script.MessageButton;
import synetia.ui.editor.script.ScriptView;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class OpenScriptHandler {

  @Inject
  private LogService logger;
    
  @Execute
  public void execute(MPart part, @Named("activeShell") Shell shell, @Optional MMenuItem menuItem) {
    Object partObject =  part.getObject();
    if (partObject == null) {
      return;
    }
    // File path of the script that is to be opened if the command is activated from a
    // recent scripts menu item and null otherwise.
    String passedFilePath = null;
    // menuItem is optional and is null when the command is not started from a menu item; an item
    // without a "path" entry also falls back to the file dialog.
    if (menuItem != null && menuItem.getTransientData().get("path") != null) {
      passedFilePath = menuItem.getTransientData().get("path").toString();
    }

    ScriptView view = (ScriptView)partObject;
    if (part.isDirty()) {
      String scriptName = view.getScriptFile() == null ? 
          Messages.editor_script_save_unnamedscript : 
            view.getScriptFile().getName();
      // The dialog and its button order are the same as in NewScriptHandler, matched against
      // MessageButton positions.
      int selectedButton = MessageDialog.open(MessageDialog.QUESTION, shell, Messages.common_save, 
          String.format(Messages.editor_script_save_change, scriptName), MessageDialog.NONE, 
          new String[] {Messages.common_saveno, Messages.common_cancel, Messages.common_save});
      if (selectedButton == MessageButton.DONT_SAVE.position) {
        openScript(shell, view, passedFilePath);
      } else if (selectedButton == MessageButton.SAVE.position) {
        view.persist(shell);
      } else if (selectedButton == MessageButton.CANCEL.position) {
        // Cancelled: nothing to do.
      }
    } else {
      openScript(shell, view, passedFilePath);
    }
  }

  /**
   * A null path opens a file dialog; the dialog returns null on cancel, so nothing is loaded.
   */
  private void openScript(Shell shell, ScriptView view, String filePath) {
    if (filePath == null) {
      FileDialog openDialog = new FileDialog(shell, SWT.OPEN);
      openDialog.setText("Open Script");
      filePath = openDialog.open();
    }
    if (filePath != null) {
      try {
        // The single-argument readFileToString decodes with the platform default charset.
        String code = FileUtils.readFileToString(new File(filePath));
        // The view receives the file together with its text only after reading succeeded, so a
        // failed read leaves the current script unchanged.
        view.setEditorContent(new File(filePath), code);
      } catch (Exception e) {
        logger.log(LogService.LOG_ERROR, "Could not read script from file " + filePath, e);
        Notifier.error(Messages.editor_script_open, Messages.editor_script_open_error);
      }
    }
  }

}
