/*
 * Jumps from a selected EventFileEntry to the position it reports in a remote source. execute
 * resolves the entry's QSYS path to a workspace object, loading the enclosing source file when the
 * store does not know it yet. It then looks for an open editor part whose input URI matches, and
 * runs the open-source-member command when none exists. highlight selects the whole line for DDS
 * content, with the reported line divided by 100, and a column range for other sources. The logger
 * field is set on each execute call and is read by the helpers afterwards.
 */
package synetia.ui.compile;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.ContentType;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.services.api.IContentTypeRegistry;
import synetia.ui.api.EventFileEntry;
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

	/**
	 * Command run by open, with the connection name and member path as its parameters.
	 */
	private static final String OPEN_MEMBER_COMMAND_ID = "synetia.ui.command.openSourceMember";

	/**
	 * Not injected: it is set from the execute parameter on every run and read by open and the
	 * highlight helpers, so they rely on execute having run first.
	 */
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

	@Inject
	private IContentTypeRegistry contentTypeRegistry;
	

	@Execute
	public void execute(LogService logger, ESelectionService selectionServie) {
		
		this.logger = logger;
		IStructuredSelection selection = (IStructuredSelection) selectionServie.getSelection();
		// Only a non-empty selection whose first element is an EventFileEntry is handled, and
		// anything else returns silently.
		if(selection == null)return;
		if(selection.isEmpty()) return;
		if(!(selection.getFirstElement() instanceof EventFileEntry)) return;

		EventFileEntry entry = (EventFileEntry) selection
				.getFirstElement();
		IConnection connection = entry.getEventFile().getConnection();
		String ifsPath = entry.getQsysPath();
		IRemoteObject object = workspaceStore.get(connection, ifsPath);
		if (object == null) {
			// On a miss, the member path is cut down to library and file and rebuilt as a FILE
			// object path. For example, /QSYS.LIB/MYLIB.LIB/QRPGSRC.FILE/PGM1.MBR gives
			// /QSYS.LIB/MYLIB.LIB/QRPGSRC.FILE, which is loaded so the second lookup can find the
			// member.
			QSYSObjectPathName pathName = new QSYSObjectPathName(ifsPath);
			QSYSObjectPathName filePathName = new QSYSObjectPathName(pathName.getLibraryName(), pathName.getObjectName(),"FILE");
			WorkspaceUtil.load(connection, filePathName.getPath());
			object = workspaceStore.get(connection, ifsPath);
			if (object == null) {
				logger.log(LogService.LOG_ERROR, "Could not find member " + ifsPath + ".");
				return;
			}
		}
		IRemoteEditor editor = getEditor(connection, object);
		// When no editor is open, the member is opened and the parts are searched again. If
		// opening failed, editor stays null and nothing is highlighted.
		if (editor == null) {
			open(connection, object);
			editor = getEditor(connection, object); 	
		} 
		if (editor != null) {
			highlight(entry,object, editor);
		}
	}
	
	private void open(IConnection connection, IRemoteObject source) {
		Map<String,Object> parameters = new HashMap<String,Object>();
		parameters.put("synetia.ui.editor.command.parameter.connection", connection.getName());
		parameters.put("synetia.ui.editor.command.parameter.selection", source.getPath());
		ParameterizedCommand command = commandService.createCommand(OPEN_MEMBER_COMMAND_ID, parameters);
		// An undefined command id or a handler that refuses to run only logs an error, and the
		// caller then finds no editor.
		if (!command.getCommand().isDefined()) {
			logger.log(LogService.LOG_ERROR, "Command " + OPEN_MEMBER_COMMAND_ID + " is not available. Could not open member "+source.getPath()+".");
			return;
		}

		if (!handlerService.canExecute(command)) {
			logger.log(LogService.LOG_ERROR,
					"Open Member Handler cannot execute for member "+source.getPath()+".");
			return;
		}

		// A child of the injected context carries the values the open handler may read, including
		// the memberPath string. It is disposed right after executeHandler, so those values do not
		// outlive the call.
		IEclipseContext handlerContext = context.createChild(getClass().getName());
		handlerContext.set(IConnectionManager.class, connectionManager);
		handlerContext.set(IConnection.class, connection);
		handlerContext.set("memberPath", source.getPath());
		handlerContext.set(LogService.class, logger);
		handlerContext.set(EPartService.class, partService);

		handlerService.executeHandler(command, handlerContext);
		handlerContext.dispose();
	}

	private IRemoteEditor getEditor(IConnection connection, IRemoteObject object) {
		MPart part = getPart(object);
		return part==null ? null : (IRemoteEditor)part.getObject();
	}

	private MPart getPart(IRemoteObject source) {

		// Parts are matched by comparing their stored synetia.editor.inputUri property with a URI
		// built the same way from connection name and path. The first matching part that holds an
		// IRemoteEditor wins.
		String inputUri = EditorInputUriUtil.buildInputUri(source.getConnection().getName(),source.getPath());
		Collection<MPart> parts = partService.getParts();
		for (MPart part : parts) {
			if(part.getProperties().containsKey("synetia.editor")
					&& part.getProperties().containsKey("synetia.editor.inputUri")
					&& part.getProperties().get("synetia.editor.inputUri").equals(inputUri)
					&& part.getObject()!=null 
					&& part.getObject() instanceof IRemoteEditor) {
				return part;
			}
		}
		return null;
	}

	private void highlight (EventFileEntry entry, IRemoteObject object, IRemoteEditor editor) {
		int line = entry.getLine();

		// The object's content types choose the highlight mode, and one DDS type among them is
		// enough to use whole-line highlighting.
		List<ContentType> contentTypes = contentTypeRegistry.getContentType(object);
		for (ContentType contentType : contentTypes) {
			if(contentType.getId().equals("synetia.ui.editor.dds")) {
				// DDS line numbers are reported multiplied by 100
				line = entry.getLine()/100;
				highlightLine(line, entry, editor);
				return;
			}
		}			
		// Intelligent Selection of code range in non-DDS source
		// This method will not adjust 'line' number
		highlightCodeRange(entry,editor);
	}

	private void highlightCodeRange(EventFileEntry entry, IRemoteEditor editor) {

		IDocument document = editor.getDocument();
		int line = entry.getLine();
		try {
			int offsetSelectionStart = document.getLineOffset(line-1) + entry.getColumnStart() - 1 ;
			int selectionLength = document.getLineLength(line-1) - entry.getColumnStart();
			// With a column end, the range covers start through end inclusive: columns 7 to 10
			// give length 4. A column end of 0 highlights the whole line instead.
			if(entry.getColumnEnd() != 0 ) {
				selectionLength = entry.getColumnEnd() - entry.getColumnStart() + 1;
				editor.highlightCodeRange(offsetSelectionStart, selectionLength);
			}else {
				editor.highlightCodeRange(document.getLineOffset(line-1), document.getLineLength(line-1));

			}
		} catch (BadLocationException ble) {
			// A line or column outside the document is only logged, and the editor is left as it
			// was.
			logger.log(LogService.LOG_ERROR, "Could not show line " + line + ". Error: "+ ble.getMessage());
		}

	}

	private void highlightLine(int line, EventFileEntry entry, IRemoteEditor editor) {
		// highlight the full line
		IDocument document = editor.getDocument();
		try {
			// The line here has already been converted by highlight, and it is made 0-based in the
			// same way as for ranges.
			editor.highlightCodeRange(document.getLineOffset(line-1), document.getLineLength(line-1));
		} catch (BadLocationException ble) {
			logger.log(LogService.LOG_ERROR, "Could not show line " + line + ". Error: "+ ble.getMessage());
		}

	}
}
