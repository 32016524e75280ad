/*
 * Opens the local history wizard for the selected remote object, or for the member shown in the
 * active editor, and on OK puts the chosen revision text into that object's editor. execute stores
 * the part, command and handler services in fields for the helpers. getEditor then looks for an
 * open editor through getPart. When none is found, open runs the matching open command and the
 * lookup is repeated. The text replaces the whole document, and only when an editable editor was
 * found.
 */
package synetia.ui.editor.history;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.connection.api.IConnectionManager;
import synetia.ui.api.IEditor;
import synetia.ui.api.IRemoteEditor;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.log.LogService;

public class LocalHistoryUiHandler {

	private static final String OPEN_MEMBER_COMMAND_ID = "synetia.ui.command.openSourceMember"; //$NON-NLS-1$
	private static final String OPEN_STREAMFILE_COMMAND_ID = "synetia.ui.command.ifs.open"; //$NON-NLS-1$

	@Inject
	private IEclipseContext context;

	@Inject
	private LogService logger;

	@Inject
	private MApplication application;

	private ECommandService commandService;

	private EHandlerService handlerService;

	private EPartService partService;

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, IEclipseContext context,
			EPartService partService, ECommandService commandService, EHandlerService handlerService) {

		this.partService = partService;
		this.commandService = commandService;
		this.handlerService = handlerService;

		// From an editor's menu the selection is text: the wizard gets the editor's member instead.
		if (context.get(IServiceConstants.ACTIVE_PART) instanceof MPart
				&& ((MPart) context.get(IServiceConstants.ACTIVE_PART)).getObject() instanceof IEditor) {
			String uri = ((IEditor) ((MPart) context.get(IServiceConstants.ACTIVE_PART)).getObject()).getInputUri();
			IConnection connection = context.get(IConnectionManager.class).get(EditorInputUriUtil.getConnectionName(uri));
			// A child context carries the substitute selection, so the caller's own active
			// selection stays unchanged; the wizard reads it as a one-element tree selection.
			context = context.createChild();
			context.set(IServiceConstants.ACTIVE_SELECTION, new TreeSelection(
					new TreePath(new Object[] { WorkspaceUtil.load(connection, EditorInputUriUtil.getMemberPath(uri)) })));
		}
		LocalHistoryWizard wizard = ContextInjectionFactory.make(LocalHistoryWizard.class, context);
		WizardDialog dialog = new WizardDialog(shell, wizard);
		dialog.setMinimumPageSize(400, 600);

		// The window context that was active before the modal dialog is activated again after OK,
		// before any editor is looked up or opened.
		IEclipseContext activeWindowContext = application.getContext().getActiveChild();

		if (dialog.open() == Window.OK) {

			activeWindowContext.activate();

			IRemoteObject remoteObject = wizard.getTarget();
			IConnection connection = remoteObject.getConnection();

			IRemoteEditor editor = getEditor(connection, remoteObject);
			if (editor == null) {
				// Paths under /QSYS.LIB go to the member open command, all others to the stream
				// file command.
				String commandId = remoteObject.getPath().startsWith("/QSYS.LIB") ? OPEN_MEMBER_COMMAND_ID //$NON-NLS-1$
						: OPEN_STREAMFILE_COMMAND_ID;
				open(connection, remoteObject, commandId);
				// Looked up again because the command opens the part; if it still cannot be found,
				// nothing is replaced.
				editor = getEditor(connection, remoteObject);
			}
			if (editor != null && !editor.isReadOnly()) {
				editor.getDocument().set(wizard.getLocalHistoryCode());
			}
		}
	}

	private IRemoteEditor getEditor(IConnection connection, IRemoteObject object) {
		MPart part = getPart(object);
		return part == null ? null : (IRemoteEditor) part.getObject();
	}

	/**
	 * Matches parts that carry the synetia.editor property and whose synetia.editor.inputUri
	 * equals the URI built from the connection name and path. The first match backed by an
	 * IRemoteEditor is activated and returned, so a successful lookup also brings that editor to
	 * the front.
	 */
	private MPart getPart(IRemoteObject source) {

		String inputUri = EditorInputUriUtil.buildInputUri(source.getConnection().getName(), source.getPath());

		Collection<MPart> parts = partService.getParts();
		for (MPart part : parts) {
			if (part.getProperties().containsKey("synetia.editor")) { //$NON-NLS-1$
				if (part.getProperties().containsKey("synetia.editor.inputUri")) { //$NON-NLS-1$
					if (part.getProperties().get("synetia.editor.inputUri").equals(inputUri)) { //$NON-NLS-1$
						// Part with given source is already opened.
						if (part.getObject() != null && part.getObject() instanceof IRemoteEditor) {
							partService.activate(part, true);
							return part;
						}
					}
				}
			}
		}
		return null;
	}

	private void open(IConnection connection, IRemoteObject source, String commandId) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("synetia.ui.editor.command.parameter.connection", connection.getName()); //$NON-NLS-1$
		parameters.put("synetia.ui.editor.command.parameter.selection", source.getPath()); //$NON-NLS-1$

		// Parameters name the connection and the path. An undefined command, or one whose handler
		// cannot run, is only logged, and the caller then finds no editor.
		ParameterizedCommand command = commandService.createCommand(commandId, parameters);
		if (!command.getCommand().isDefined()) {
			logger.log(LogService.LOG_ERROR, "Command " + commandId //$NON-NLS-1$
					+ " is not available. Could not open member " + source.getPath() + "."); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		} else {
			if (!handlerService.canExecute(command)) {
				logger.log(LogService.LOG_ERROR,
						"Open Member Handler cannot execute for member " + source.getPath() + "."); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				// Runs in a throwaway child of the injected context, not of the context passed to
				// execute, and disposes it afterwards.
				IEclipseContext handlerContext = context.createChild(getClass().getName());
				handlerService.executeHandler(command, handlerContext);
				handlerContext.dispose();
			}
		}
	}

}
