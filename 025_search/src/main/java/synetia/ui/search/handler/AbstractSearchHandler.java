/*
 * Opens the source of the selected search match. execute gets the match from the subclass and
 * rebuilds the object path from the first selected tree path. It then loads the library, source
 * file and member into the workspace store where missing. Next it runs either the open-member or
 * the open-IFS command with the connection name and path. Last it posts an editor event that
 * selects the matched text. Load failures throw before any command runs.
 */
package synetia.ui.search.handler;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.notifications.Notifier;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.search.EventFileEntryMatch;
import synetia.ui.search.SearchResult;
import synetia.ui.search.SearchResultNode;
import synetia.ui.search.SearchResultPart;
import synetia.ui.util.LibraryLoader;
import synetia.ui.util.MemberLoader;
import synetia.ui.util.ObjectLoader;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;

public abstract class AbstractSearchHandler {

	private static final String OPEN_IFS_COMMAND_ID = "synetia.ui.command.ifs.open";
	private static final String OPEN_MEMBER_COMMAND_ID = "synetia.ui.command.openSourceMember";

	@Inject
	private IEclipseContext context;
	@Inject
	protected IEventBroker eventBroker;
	@Inject
	protected ECommandService commandService;
	@Inject
	protected EHandlerService handlerService;
	@Inject
	private IWorkspaceStore workspaceStore;
	
	protected Debug logger= Debug.getInstance();

	/**
	 * Returns the match to open for the part's selection; null makes execute do nothing.
	 */
	protected abstract EventFileEntryMatch getMatch(SearchResultPart part);

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart activePart) {
		// Has no CanExecute guard, so the active part's object must be a SearchResultPart or this
		// cast throws ClassCastException.
		SearchResultPart part= (SearchResultPart) activePart.getObject();
		SearchResult searchResult= part.getCurrentSearchResult();
		EventFileEntryMatch match= getMatch(part);
		
		if (match != null) {
			ITreeSelection selection= part.getSelectedPath();
			TreePath[] treePaths= selection.getPaths();
			// Only the first selected path is used, so a non-null match assumes at least one
			// selected path.
			TreePath currentTreePath= treePaths[0];
			String ifsPath= buildIfsPath(currentTreePath);
			loadPath(searchResult.getConnection(), ifsPath);
			Map<String, Object> parameters= new HashMap<>();
			parameters.put("synetia.ui.editor.command.parameter.connection", searchResult.getConnection().getName());
			parameters.put("synetia.ui.editor.command.parameter.selection", ifsPath);

			String commandId= null;
			// Paths under /QSYS.LIB/ are library members and use the member command; any other
			// path is treated as an IFS stream file.
			if (ifsPath.startsWith("/QSYS.LIB/")) {
				commandId= OPEN_MEMBER_COMMAND_ID;
			} 
			else {
				commandId= OPEN_IFS_COMMAND_ID;
			}
			
			ParameterizedCommand command= commandService.createCommand(commandId, parameters);
			// When no command with this id is defined, the error is logged and execute returns
			// without posting the selection event.
			if (!command.getCommand().isDefined()) {
				RuntimeException e= new RuntimeException(MessageFormat.format("Command {0} is not available. Could not open member {1}.", commandId, ifsPath));
				logger.error(e.getMessage(), e);
				return;
			}
			if (!handlerService.canExecute(command)) {
				RuntimeException e= new RuntimeException(MessageFormat.format("Open Member Handler cannot execute for member {0}.", ifsPath));
				logger.error(e.getMessage(), e);
			}
			handlerService.executeHandler(command);

      Map<String, String> eventMap = new HashMap<>();
      eventMap.put("connection", searchResult.getQuery().getConnection().getName());
      eventMap.put("path", ifsPath);
      eventMap.put("line", String.valueOf(match.getLine()));
      eventMap.put("offset", String.valueOf(match.getOffset()));
      // The selection length is the search string's length, so the editor marks exactly the
      // matched text; searching "CUST" gives length 4 at the match's line and offset.
      eventMap.put("length", String.valueOf(searchResult.getQuery().getSearchString().length()));
      eventBroker.post("synetia/ui/editor/selection/show", eventMap);
		}
	}

	/**
	 * For a dir location, the second segment already holds the full IFS path. Otherwise the
	 * segments are library, file and member, giving /QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/ABC.MBR for
	 * library MYLIB, file QRPGLESRC and member ABC.
	 */
	private String buildIfsPath(TreePath treePath) {
		SearchResultNode location= (SearchResultNode) treePath.getSegment(0);
		if (location.type == SearchResultNode.NodeType.dir) {
			SearchResultNode node= (SearchResultNode) treePath.getSegment(1);
			return node.ifsPath;
		}
		else {
			SearchResultNode node= (SearchResultNode) treePath.getSegment(2);
			StringBuilder s= new StringBuilder("/QSYS.LIB/");
			s.append(treePath.getSegment(0).toString());
			s.append(".LIB/");
			s.append(treePath.getSegment(1).toString());
			s.append(".FILE/");
			s.append(node.name);
			s.append(".MBR");
			return s.toString();
		}
	}

	/**
	 * Does nothing when the path is already in the store; QSYS paths are loaded level by level,
	 * and other paths go to WorkspaceUtil.load.
	 */
	private void loadPath(IConnection connection, String path) {
		// check if already loaded
		IRemoteObject member= workspaceStore.get(connection, path);
		if (member != null) {
			return;
		}

		if (path.startsWith("/QSYS.LIB/")) {
			loadQSYSPath(connection, path);
		}
		else {
			WorkspaceUtil.load(connection, path);
		}
	}

	/**
	 * Loads each level only when it is missing, and in order, because each loader takes the object
	 * produced by the step before: library, then source file, then member. A failure shows a
	 * notification and throws RuntimeException, ending execute.
	 */
	private void loadQSYSPath(IConnection connection, String memberPath) {
		QSYSObjectPathName path= new QSYSObjectPathName(memberPath);

		// check if Library already loaded
		IRemoteObject library= workspaceStore.get(connection, "/QSYS.LIB/" + path.getLibraryName() + ".LIB");
		if (library == null) {
			// ContextInjectionFactory.make resolves from the handler's context and takes the
			// connection and library name from this extra context.
			IEclipseContext additionalContext= EclipseContextFactory.create();
			additionalContext.set(IConnection.class, connection);
			additionalContext.set("synetia.ui.library", path.getLibraryName());
			LibraryLoader loader= ContextInjectionFactory.make(LibraryLoader.class, context, additionalContext);
			IStatus status= loader.run(new NullProgressMonitor());
			if (!status.isOK()) {
				Notifier.error("Load Libraries", "Could not load library " + path.getLibraryName() + ": " + status.getMessage());
				throw new RuntimeException(status.getMessage());
			}
		}

		// check if Source File already loaded
		String filePath= "/QSYS.LIB/" + path.getLibraryName() + ".LIB/" + path.getObjectName() + ".FILE";
		IRemoteObject sourceFile= workspaceStore.get(connection, filePath);
		if (sourceFile == null) {
			// The library object is read after the library step so ObjectLoader gets the object
			// that step may have just added.
			IRemoteObject emptyLibrary= workspaceStore.getLibrary(connection, path.getLibraryName());
			IEclipseContext additionalContext= EclipseContextFactory.create();
			additionalContext.set("synetia.ui.library", emptyLibrary);
			ObjectLoader loader= ContextInjectionFactory.make(ObjectLoader.class, context, additionalContext);
			IStatus status= loader.run(new NullProgressMonitor());
			if (!status.isOK()) {
				Notifier.error("Load Source File", "Could not load source file " + path.getObjectName() + ": " + status.getMessage());
				throw new RuntimeException(status.getMessage());
			}
		}

		// check if Source File Member already loaded
		IRemoteObject member= workspaceStore.get(connection, memberPath);
		if (member == null) {
			// Read again because the source file may have been loaded only by the step above.
			sourceFile= workspaceStore.get(connection, filePath);
			IEclipseContext additionalContext= EclipseContextFactory.create();
			additionalContext.set("synetia.ui.file", sourceFile);
			MemberLoader loader= ContextInjectionFactory.make(MemberLoader.class, context, additionalContext);
			IStatus status= loader.run(new NullProgressMonitor());
			if (!status.isOK()) {
				Notifier.error("Load Source Members", MessageFormat.format("Could not load members of source file {0}: {1}", path.getObjectName(), status.getMessage()));
				throw new RuntimeException(status.getMessage());
			}

		}
	}

}
