/*
 * Runs the source member wizard and opens the created member in an editor. execute shows the
 * wizard, restores the previously active context branch, and passes any member the wizard returns
 * to openMember. openMember first calls loadPath so that library, source file and member are in
 * the workspace store. It then runs the open-member command through the handler service in a child
 * context carrying connection, member path and services. loadPath loads only what is missing,
 * level by level, and throws a RuntimeException when a loader reports a non-OK status.
 */
package synetia.ui.explorer.handler;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.ui.explorer.wizard.SourceMemberWizard;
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
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class SourceMemberWizardHandler {

	// TODO move to common constants
	private final String OPEN_MEMBER_COMMAND_ID = "synetia.ui.command.openSourceMember";

	/**
	 * Parent context for the wizard, the loaders and the command's child context.
	 */
	@Inject
	private IEclipseContext context;

	@Inject
	private ESelectionService selectionService;

	@Inject
	private IWorkspaceStore workspaceStore;
	
	@Inject
	private ECommandService commandService;

	@Inject
	private EHandlerService handlerService;

	@Inject
	private LogService logger;

	@Inject
	private IConnectionManager connectionManager;
	
	/**
	 * Enabled for any selection.
	 */
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		return true;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, EPartService partService, MApplication application) {
		// The active child is captured before the dialog opens so the same branch can be
		// reactivated after it closes.
		IEclipseContext activeChild = application.getContext().getActiveChild();
		IEclipseContext additionalContext = EclipseContextFactory.create();
		// The wizard receives the selection service through an extra context layered on the
		// handler's context.
		additionalContext.set(ESelectionService.class, selectionService);
		SourceMemberWizard wizard = ContextInjectionFactory.make(SourceMemberWizard.class, context, additionalContext);
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.open();
		// restore the previously active context branch
		if (activeChild != null) {
			// Reattaching the captured context to the application context and activating its
			// branch makes it the active one again.
			activeChild.setParent(application.getContext());
			activeChild.activateBranch();
		}
		// A null member skips opening.
		SourceMember member = wizard.getSourceMember();
		if (member != null) {
			openMember(member.getConnection(), member.getPath(), partService);
		}
	}

	private void openMember(IConnection connection, String memberPath, EPartService partService) {
		// Loading runs before the command is created; a loader failure throws out of this method,
		// so no command runs.
		loadPath(connection, memberPath);
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("synetia.ui.editor.command.parameter.connection", connection.getName());
		parameters.put("synetia.ui.editor.command.parameter.selection", memberPath);
		ParameterizedCommand command = commandService.createCommand(OPEN_MEMBER_COMMAND_ID, parameters);
		// A command id with no definition is logged and the member is not opened.
		if (!command.getCommand().isDefined()) {
			logger.log(LogService.LOG_ERROR,
					"Command " + OPEN_MEMBER_COMMAND_ID + " is not available. Could not open member " + memberPath + ".");
			return;
		}
		if (!handlerService.canExecute(command)) {
			logger.log(LogService.LOG_ERROR, "Open Member Handler cannot execute for member " + memberPath + ".");
		} else {
			// The handler runs in a child context holding the connection, the member path under
			// the key memberPath and the passed services; the context is disposed right after the
			// call.
			IEclipseContext handlerContext = context.createChild(getClass().getName());
			handlerContext.set(IConnectionManager.class, connectionManager);
			handlerContext.set(IConnection.class, connection);
			handlerContext.set("memberPath", memberPath);
			handlerContext.set(LogService.class, logger);
			handlerContext.set(EPartService.class, partService);
			handlerService.executeHandler(command, handlerContext);
			handlerContext.dispose();
		}
	}

	/**
	 * Loads library, file and member of the given path into the workspace store
	 * if they are not there yet.
	 */
	private void loadPath(IConnection connection, String memberPath) {
		// An entry for the full member path means every level was loaded before.
		if (workspaceStore.get(connection, memberPath) != null) {
			// we loaded this object before no need to load again
			return;
		}
		// QSYSObjectPathName splits a QSYS path: /QSYS.LIB/MYLIB.LIB/QRPGLESRC.FILE/PGM1.MBR gives
		// library MYLIB and object QRPGLESRC, so libraryPath is /QSYS.LIB/MYLIB.LIB.
		QSYSObjectPathName path = new QSYSObjectPathName(memberPath);
		String libraryPath = "/QSYS.LIB/" + path.getLibraryName() + ".LIB";
		IRemoteObject library = workspaceStore.get(connection, libraryPath);
		// A library missing by path but listed under the same name is removed first, so addLibrary
		// starts from no entry of that name; the new entry is then fetched by name.
		if (library == null) {
			List<IRemoteObject> libraries = workspaceStore.getLibraries(connection);
			for (IRemoteObject l : libraries) {
				if (l.getName().equals(path.getLibraryName())) {
					workspaceStore.remove(l);
					break;
				}
			}
			workspaceStore.addLibrary(connection, path.getLibraryName());
			library = workspaceStore.getLibrary(connection, path.getLibraryName());
		}
		String filePath = "/QSYS.LIB/" + path.getLibraryName() + ".LIB/" + path.getObjectName() + ".FILE";
		IRemoteObject sourceFile = workspaceStore.get(connection, filePath);
		// Library objects are loaded when the source file is unknown or the library's children
		// were never loaded; the loader gets the library under synetia.ui.library and runs on the
		// calling thread with a monitor that reports nothing.
		if (sourceFile == null || !library.areChildrenLoaded()) {
			IEclipseContext additionalContext = EclipseContextFactory.create();
			additionalContext.set("synetia.ui.library", library);
			ObjectLoader loader = ContextInjectionFactory.make(ObjectLoader.class, context, additionalContext);
			IStatus status = loader.run(new NullProgressMonitor());
			// A non-OK status aborts with a message naming the source file and the loader's
			// message.
			if (!status.isOK()) {
				throw new RuntimeException(
						String.format(Messages.ui_handler_member_wizard_error_srcf, path.getObjectName(), status.getMessage()));
			}
		}
		// Members are loaded only when the member is still absent after the object load; the file
		// entry is fetched again by path because the object load may just have added it.
		if (workspaceStore.get(connection, memberPath) == null) {
			IRemoteObject file = workspaceStore.get(connection, filePath);
			IEclipseContext additionalContext = EclipseContextFactory.create();
			additionalContext.set("synetia.ui.file", file);
			MemberLoader loader = ContextInjectionFactory.make(MemberLoader.class, context, additionalContext);
			IStatus status = loader.run(new NullProgressMonitor());
			// As above, a failed member load becomes a RuntimeException that propagates out of
			// openMember and execute.
			if (!status.isOK()) {
				throw new RuntimeException(
						String.format(Messages.ui_handler_member_wizard_error_members, path.getObjectName(), status.getMessage()));
			}
		}

	}

}
