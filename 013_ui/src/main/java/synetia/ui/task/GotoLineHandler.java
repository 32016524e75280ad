/*
 * Opens the source member that a selected task points to and highlights the task's line. The task
 * is the first element of the current selection. Its input URI gives the connection and its source
 * path gives the remote object; when the store lacks the member, the containing source file is
 * loaded into the workspace first. An editor that is already open is found by matching its part's
 * input URI property; otherwise the open-member command runs in a child context and the search is
 * repeated. The logger passed to execute is kept in a field, because open and highlightLine log
 * through it and so may run only after execute has set it.
 */
package synetia.ui.task;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.Task;
import synetia.connection.api.IConnectionManager;
import synetia.ui.api.IRemoteEditor;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.osgi.service.log.LogService;

public class GotoLineHandler {

  private static final String OPEN_MEMBER_COMMAND_ID = "synetia.ui.command.openSourceMember";

  private LogService logger;

  @Inject
  private ECommandService commandService;

  @Inject
  private EHandlerService handlerService;

  @Inject
  private EPartService partService;

  @Inject
  private IEclipseContext context;

  @Inject
  private IConnectionManager connectionManager;

  @Inject
  private IWorkspaceStore workspaceStore;

  @Execute
  public void execute(LogService logger, ESelectionService selectionServie) {
    this.logger = logger;

    // A null or empty selection ends the command; a non-empty one is expected to hold a Task as
    // its first element.
    IStructuredSelection selection = (IStructuredSelection)selectionServie.getSelection();
    if (selection == null || selection.isEmpty()) {
      return;
    }

    Task task = (Task)selection.getFirstElement();
    String connectionName = EditorInputUriUtil.getConnectionName(task.inputUri);
    IConnection connection = connectionManager.get(connectionName);

    String ifsPath = task.source;
    IRemoteObject object = workspaceStore.get(connection, ifsPath);
    if (object == null) {
      // On a store miss, the member path is reduced to its source file. For example,
      // /QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR becomes /QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE.
      // That file is loaded and the member is looked up again; a second miss is logged and ends
      // the command.
      QSYSObjectPathName pathName = new QSYSObjectPathName(ifsPath);
      QSYSObjectPathName filePathName = new QSYSObjectPathName(pathName.getLibraryName(), pathName.getObjectName(), "FILE");
      WorkspaceUtil.load(connection, filePathName.getPath());
      object = workspaceStore.get(connection, ifsPath);
      if (object == null) {
        logger.log(LogService.LOG_ERROR, "Could not find member " + ifsPath + ".");
        return;
      }
    }

    // After opening, the part list is searched again. If the command opened nothing, editor stays
    // null and no line is highlighted.
    IRemoteEditor editor = getEditor(connection, object);
    if (editor == null) {
      open(connection, object);
      editor = getEditor(connection, object);
    }

    if (editor != null) {
      highlightLine(task, editor);
    }

  }

  /**
   * Opens an editor with the file.
   */
  private void open(IConnection connection, IRemoteObject source) {
    Map<String,Object> parameters = new HashMap<String,Object>();

    parameters.put(
        "synetia.ui.editor.command.parameter.connection",
        connection.getName());
    parameters.put(
        "synetia.ui.editor.command.parameter.selection",
        source.getPath());

    ParameterizedCommand command = commandService.createCommand(
        OPEN_MEMBER_COMMAND_ID,
        parameters);

    // An undefined command, or a handler that cannot execute, is logged and nothing opens.
    if (!command.getCommand().isDefined()) {
      logger.log(
          LogService.LOG_ERROR,
          "Command " + OPEN_MEMBER_COMMAND_ID + " is not available. Could not open member " + source.getPath() + ".");
      return;
    }

    if (!handlerService.canExecute(command)) {
      logger.log(LogService.LOG_ERROR, "Open Member Handler cannot execute for member " + source.getPath() + ".");
    } else {
      // The child context carries the connection, member path and services that the open handler
      // takes, and it is disposed once the handler returns.
      IEclipseContext handlerContext = context.createChild(this.getClass().getName());
      handlerContext.set(IConnectionManager.class, connectionManager);
      handlerContext.set(IConnection.class, connection);
      handlerContext.set("memberPath", source.getPath());
      handlerContext.set(LogService.class, logger);
      handlerContext.set(EPartService.class, partService);
      handlerService.executeHandler(command, handlerContext);
      handlerContext.dispose();
    }
  }

  /**
   * Returns the open editor of the object, or null if there is none.
   */
  private IRemoteEditor getEditor(IConnection connection, IRemoteObject object) {
    MPart part = getPart(object);
    return (part == null) ? null : (IRemoteEditor)part.getObject();
  }

  private MPart getPart(IRemoteObject source) {
    String inputUri = EditorInputUriUtil.buildInputUri(source.getConnection().getName(), source.getPath());

    Collection<MPart> parts = partService.getParts();
    for(MPart part : parts) {
      // A part matches only when it is marked as an editor, its stored input URI equals the one
      // built from the object's connection name and path, and its object is an IRemoteEditor. The
      // first match wins.
      if (part.getProperties().containsKey("synetia.editor") &&
          part.getProperties().containsKey("synetia.editor.inputUri") &&
          part.getProperties().get("synetia.editor.inputUri").equals(inputUri) &&
          part.getObject() != null && (part.getObject() instanceof IRemoteEditor)) {
        return part;
      }
    }
    return null;
  }

  /**
   * Highlights a line in the editor.
   */
  private void highlightLine(Task task, IRemoteEditor editor) {
    IDocument document = editor.getDocument();
    try {
      int offsetSelectionStart = document.getLineOffset(task.line-1);
      int selectionLength = document.getLineLength(task.line-1);
      editor.highlightCodeRange(offsetSelectionStart, selectionLength);
    } catch (BadLocationException ble) {
      logger.log(LogService.LOG_ERROR, "Could not show line " + task.line + ". Error: " + ble.getMessage());
    }
  }
}
