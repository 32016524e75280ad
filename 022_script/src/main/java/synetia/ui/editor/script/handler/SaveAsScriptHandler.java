/*
 * Writes the script view's text to a file chosen in a save dialog, then binds the view to that
 * file unless it is already bound to it. Write failures are logged with the path and shown as an
 * error notification.
 */
package synetia.ui.editor.script.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.editor.script.ScriptView;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class SaveAsScriptHandler {

  @Inject
  private LogService logger;
  
  @Execute
  public void execute(MPart part, @Named("activeShell") Shell shell) {
    Object partObject =  part.getObject();
    if (partObject == null) {
      return;
    }
    ScriptView view = (ScriptView)partObject;

    String saveFilePath = null;
    try {
      FileDialog saveDialog = new FileDialog(shell, SWT.SAVE);
      saveDialog.setText(Messages.editor_script_save);
      // The dialog returns null on cancel, and then nothing is written.
      saveFilePath = saveDialog.open();
      // Choosing the file the script is already bound to writes it but keeps the binding.
      if (saveFilePath != null) {
        File saveFile = new File(saveFilePath);
        // The content is written with the platform default charset.
        FileUtils.write(saveFile, view.getEditorContent());
        if (!isSameFile(saveFilePath, view.getScriptFile())) {
          view.setScriptFile(saveFile);
        }
      }
    } catch (Exception e) {
      logger.log(LogService.LOG_ERROR, "Could not write script to file " + 
          saveFilePath, e);
      Notifier.error(Messages.editor_script_save, Messages.editor_script_save_error);
    }
  }

  /**
   * Compares the chosen path string with the bound file's absolute path exactly, so a differently
   * spelled path to the same file counts as different. An unbound script, with a null file, is
   * always rebound.
   */
  private boolean isSameFile(String saveAsFilePath, File scriptFile) {
    if (scriptFile == null) {
      return false;
    }
    return saveAsFilePath.equals(scriptFile.getAbsolutePath());
  }
}
