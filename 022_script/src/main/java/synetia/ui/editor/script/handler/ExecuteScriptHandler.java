/*
 * Runs JavaScript typed in the script view against the text of another visible editor. canExecute
 * enables the command only when a ScriptView part exists and at least one other visible editor is
 * open. execute picks the target editor, directly when there is one and through a list dialog when
 * there are several. executeScript then wraps the script code in a function named main, defines it
 * in a Nashorn engine, and calls it with a copy of the target document, that editor's selection
 * and an AST adapter. Changes are written back to the editor, and the captured output and errors
 * go to the console through the event broker.
 */
package synetia.ui.editor.script.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import synetia.common.ui.ListDialog;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.api.ConsoleEntryType;
import synetia.ui.api.IEditor;
import synetia.ui.editor.IAstProvider;
import synetia.ui.editor.script.EditorLabelProvider;
import synetia.ui.editor.script.ScriptView;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class ExecuteScriptHandler {

  @Inject
  private LogService logger;

  @Inject
  private IEventBroker eventBroker;

  @Inject
  private IResourcePool imagePool;

  // Returned by #selectEditor when the user cancels the editor selection dialog or
  // selects nothing, so that the caller can tell this apart from the case when no
  // editors are opened at all (null). In that case no script is executed.
  private final IEditor NO_EDITOR_SELECTED = new IEditor() {

    @Override
    public IDocument getDocument() {
      return new Document();
    }

    @Override
    public ITextViewer getViewer() {
      return null;
    }

    @Override
    public String getInputUri() { return ""; }

    public boolean isReadOnly() {
      return false;
    }
    
  };

  @CanExecute
  public boolean canExecute(EPartService partService) {
    // Both checks are needed: a script to run and a visible editor to run it on.
    ScriptView scriptEditor = getScriptView(partService);
    if (scriptEditor != null && !getVisibleEditorParts(partService).isEmpty()) {
      return true;
    }
    return false;
  }

  @Execute
  public void execute(MPart part, EPartService partService, @Named("activeShell") Shell shell) {
    ScriptView scriptEditor = getScriptView(partService);
    if (scriptEditor == null) {
      return;
    }
    // Yields null when no editor is visible, and NO_EDITOR_SELECTED when the selection dialog was
    // cancelled or confirmed without a choice.
    IEditor activeEditor = getActiveEditor(partService, shell);
    if (activeEditor == null) {
      Notifier.info(Messages.editor_script_execute, Messages.editor_script_noeditor);
      return;
    }
    // Compared by identity, so execution stops before any member of the sentinel editor is used.
    if (activeEditor == NO_EDITOR_SELECTED) {
      return;
    }

    // This catch handles failures outside executeScript's own try, such as reading the script
    // selection or setting up the engine; script errors are reported inside executeScript instead.
    try {
      executeScript(scriptEditor, activeEditor);
    } catch (Exception e) {
      logger.log(LogService.LOG_ERROR, "Could not execute script.", e);
      Notifier.error(Messages.editor_script_execute, Messages.editor_script_execute_error);
    }
  }

  /**
   * Returns the first part whose created object is a ScriptView, in the order partService.getParts
   * yields them.
   */
  private ScriptView getScriptView(EPartService partService) {
    Collection<MPart> parts = partService.getParts();
    for (MPart part : parts) {
      if (part.getObject() != null && part.getObject() instanceof ScriptView) {
        return (ScriptView)part.getObject();
      }
    }
    return null;
  }

  private void executeScript(ScriptView scriptEditor, IEditor activeEditor) throws Exception {
    String scriptCode = "";
    // x is the selection offset and y its length; for example, selecting 10 characters at offset 5
    // runs only document text 5 to 15, while length 0 runs the whole script.
    Point selectedRange = scriptEditor.getViewer().getSelectedRange();
    if (selectedRange.y == 0) {
      scriptCode = scriptEditor.getEditorContent();
    } else {
      scriptCode = scriptEditor.getDocument().get(selectedRange.x, selectedRange.y);
    }

    // Separate writers keep the script's normal output and its error output apart, so each can
    // become its own console entry.
    StringWriter outputWriter = new StringWriter();
    StringWriter errorWriter = new StringWriter();
    ScriptEngineManager scriptManager = new ScriptEngineManager();
    ScriptEngine scriptEngine = scriptManager.getEngineByName("nashorn"); 
    scriptEngine.getContext().setWriter(outputWriter);
    scriptEngine.getContext().setErrorWriter(errorWriter);
    try {
      // eval only defines main; the user's statements run later, inside invokeFunction, with
      // document, selection and ast in scope.
      scriptEngine.eval(wrapScript(scriptCode));
      final AtomicBoolean documentChanged = new AtomicBoolean(false);
      Object ast = getAst(activeEditor);
      Point selection = activeEditor.getViewer().getSelectedRange();
      // The script edits a copy, and the listener records whether any edit happened. Only then is
      // the real document replaced, in one set call, so a script that only reads leaves the
      // editor's document untouched.
      IDocument targetCode = new Document(activeEditor.getDocument().get());
      targetCode.addDocumentListener(new IDocumentListener() {
        
        @Override
        public void documentChanged(DocumentEvent event) {
          documentChanged.set(true);
        }
        
        @Override
        public void documentAboutToBeChanged(DocumentEvent event) {
        }
      });
      Invocable invocable = (Invocable) scriptEngine;
      // The argument order must match the parameter list built by wrapScript.
      invocable.invokeFunction("main", targetCode, selection, ast);
      if (documentChanged.get()) {
        activeEditor.getDocument().set(targetCode.get());
      }

      // The output entry is sent even when the script printed nothing; the error entry below is
      // sent only when the error writer received text.
      Map<String, Object> eventData = new HashMap<>();
      eventData.put("process", "Script Editor");
      eventData.put(IEventBroker.DATA, outputWriter.toString());
      eventData.put("type", ConsoleEntryType.Output);
      eventBroker.send("synetia/ui/console/new", eventData);

      if (errorWriter.getBuffer().length() > 0) {
        eventData = new HashMap<>();
        eventData.put("process", "Script Editor");
        eventData.put(IEventBroker.DATA, errorWriter.toString());
        eventData.put("type", ConsoleEntryType.Error);
        eventBroker.send("synetia/ui/console/new", eventData);  
      }        
    } catch (Exception e) {
      logger.log(LogService.LOG_ERROR, "Could not execute script successfully.", e);

      Map<String, Object> eventData = new HashMap<>();
      eventData.put("process", "Script Editor");
      eventData.put(IEventBroker.DATA, e.getMessage() + "\n");
      eventData.put("type", ConsoleEntryType.Error);
      eventBroker.send("synetia/ui/console/new", eventData);
    }
  }

  /**
   * The script receives null as ast when the editor does not implement IAdaptable.
   */
  private Object getAst(IEditor activeEditor) {
    if (activeEditor instanceof IAdaptable) {
      return ((IAdaptable)activeEditor).getAdapter(IAstProvider.class);
    }    
    return null;
  }

  /**
   * The newline before the closing brace keeps a trailing line comment from hiding it. For
   * example, "x = 1 // done" becomes "var main = function(document, selection, ast) { x = 1 //
   * done", then "};" on its own line.
   */
  private String wrapScript(String script) {
    return "var main = function(document, selection, ast) { " + script + "\n};";
  }

  /**
   * With exactly one candidate no dialog is shown.
   */
  private IEditor getActiveEditor(EPartService partService, Shell shell) {
    List<IEditor> editorParts = getVisibleEditorParts(partService);
    if (editorParts.isEmpty()) {
      return null;
    }

    if (editorParts.size() == 1) {
      return editorParts.get(0);
    }
    return selectEditor(shell, editorParts);
  }

  /**
   * Only the first object of the dialog result is used. Cancelling, or confirming with an empty
   * result, yields NO_EDITOR_SELECTED rather than null.
   */
  private IEditor selectEditor(Shell shell, List<IEditor> editorParts) {
    IEditor selectedEditor = null;
    ListDialog dialog = new ListDialog(shell);
    dialog.setTitle(Messages.editor_script_select_title);
    dialog.setMessage(Messages.editor_script_select_message);
    dialog.setLabelProvider(new EditorLabelProvider(imagePool));
    dialog.setContentProvider(new ArrayContentProvider());
    dialog.setInput(editorParts);

    if (dialog.open() == ListDialog.OK) {
      Object[] objects = dialog.getResult();
      selectedEditor = objects.length > 0 ? (IEditor)objects[0] : null;
    }
    if (selectedEditor == null) {
      selectedEditor = NO_EDITOR_SELECTED;
    }

    return selectedEditor;
  }

  /**
   * A part counts when it has the synetia.editor property, has a created IEditor object that is
   * not a ScriptView, and is visible. The list keeps the order of partService.getParts.
   */
  private List<IEditor> getVisibleEditorParts(EPartService partService) {
    List<IEditor> editors = new ArrayList<>();
    Collection<MPart> parts = partService.getParts();
    for (MPart part : parts) {
      if (part.getProperties().containsKey("synetia.editor") &&
          part.getObject() != null && 
          part.getObject() instanceof IEditor &&
          !(part.getObject() instanceof ScriptView) &&
          partService.isPartVisible(part)) {
        editors.add((IEditor)part.getObject());
      }
    }
    return editors;
  }

}
