/*
 * Compiles remote source members and stream files, either the one open in the active remote editor
 * or each item in the current selection. The input decides whether the command is enabled: an
 * active remote editor, or a non-empty selection made only of source members and stream files. For
 * each source, the properties of a member are loaded and any unsaved editor for it is saved. The
 * handler then waits on the connection's job family, builds the compile command, and may warn when
 * no event file is requested. Finally it schedules a CompileJob under a scheduling rule tied to
 * the connection name.
 */
package synetia.ui.compile;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collection;

import synetia.common.EditorInputUriUtil;
import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IObjectPropertiesStore;
import synetia.ui.api.ConnectionRule;
import synetia.ui.api.ICompileCommandBuilder;
import synetia.ui.api.IRemoteEditor;
import synetia.ui.debug.Option;

import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class CompileHandler {

	private Debug logger = Debug.getInstance();

	@Inject
	private IConnectionManager connectionManager;

	@Inject
	private IWorkspaceStore workspaceStore;

	@Inject
	private ICompileCommandBuilder compileCommandBuilder;

	@Inject
	private IEclipseContext context;

	/**
	 * Only read to check the flag that hides the missing-event-file notice in doCompile.
	 */
	@Inject
	@Preference(nodePath = "synetia.application")
	private IEclipsePreferences applicationPreferences;

	@Inject
	private IObjectPropertiesStore propertiesStore;

	@Inject
	private EPartService partService;

	@CanExecute
	public boolean canExecute( //
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection m, //
			@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// An active remote editor enables the command whatever the selection holds.
		if (part != null) {
			if (part.getObject() instanceof IRemoteEditor) {
				return true;
			}
		}

		if (m == null) {
			return false;
		}
		if (m.isEmpty()) {
			return false;
		}
		// One element of another type disables the command, so a selection of a member plus a
		// library gives false.
		for (Object element : m.toArray()) {
			if (!(element instanceof SourceMember) && !(element instanceof StreamFile)) {
				return false;
			}
		}
		return true;
	}

	@Execute
	public void execute( //
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection m, //
			@Named(IServiceConstants.ACTIVE_PART) MPart part, //
			@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		IRemoteObject source = null;
		IConnection connection = null;

		// The editor takes precedence over the selection; connection name and member path are
		// parsed from its input URI and resolved to the workspace object.
		if (part != null && part.getObject() instanceof IRemoteEditor) {
			IRemoteEditor editor = (IRemoteEditor) part.getObject();
			String inputUri = editor.getInputUri();
			String connectionName = EditorInputUriUtil.getConnectionName(inputUri);
			connection = connectionManager.get(connectionName);
			String fileLibPath = EditorInputUriUtil.getMemberPath(inputUri);
			source = workspaceStore.get(connection, fileLibPath);
			doCompile(source, connection);
		} else {
			if (m == null) {
				Notifier.info(Messages.ui_compile_notify_title, Messages.ui_compile_handler_noresource);
				return;
			}

			if (m.isEmpty()) {
				Notifier.info(Messages.ui_compile_notify_title, Messages.ui_compile_handler_empty);
				return;
			}

			// Each selected element is compiled on its own connection and schedules its own job;
			// elements that are not IRemoteObject are skipped silently.
			for (Object element : m.toArray()) {
				if (element instanceof IRemoteObject) {
					source = (IRemoteObject) element;
					connection = source.getConnection();
					doCompile(source, connection);
				}
			}
		}
	}

	private void doCompile(IRemoteObject source, IConnection connection) {
		if (source instanceof SourceMember) {
			// Loads the object properties of the member
			propertiesStore.get(source, true);
		} else if (!(source instanceof StreamFile)) {
			// Only source members and stream files can be compiled
			return;
		}
		// Saves the changes if the source is opened in an editor and is dirty
		MPart editorPart = getDirtyEditorPart(source);
		if (editorPart != null) {
			// Passing true asks the user before saving; declining or a failed save aborts this
			// compile, leaving any other selected sources unaffected.
			boolean saved = partService.savePart(editorPart, true);
			if (!saved) {
				Notifier.info(Messages.ui_compile_notify_title, Messages.ui_compile_handler_unsaved_content);
				return;
			}
			// Wait for the jobs of the connection to make sure the member content is
			// updated before compiling
			try {
				// The save runs as jobs in the family of the connection (SaveMemberJob and
				// SaveStreamFileJob.belongsTo). Without this join the compile could read the
				// member content from before the save.
				Job.getJobManager().join(connection, null);
			} catch (OperationCanceledException e) {
				// Save was cancelled, compile aborted
				logger.info(Option.compile, "Save was cancelled. Compile aborted.");
				return;
			} catch (InterruptedException e) {
				logger.error("Waiting for saving the editor content was interrupted.", e);
				return;
			}
		}

		logger.debug(Option.compile, "Compiling using connection " + connection.getName());
		logger.debug(Option.compile, "Compiling source " + source.getPath());
		// Build compile command
		String command;
		try {
			command = compileCommandBuilder.buildCommand(source);
		} catch (UnresolvedPlaceholderException upe) {
			Notifier.warn(Messages.ui_compile_notify_title, upe.getMessage());
			return;
		}
		logger.debug(Option.compile, "Using compile command: " + command);

		// The check is case-insensitive, so "crtbndrpg pgm(lib/x)" triggers the notice but
		// "CRTBNDRPG PGM(LIB/X) OPTION(*EVENTF)" does not; commands not starting with CRT never
		// trigger it.
		if (command.toUpperCase().startsWith("CRT") //
				&& !command.toUpperCase().contains("*EVENTF") //
				&& !command.toUpperCase().contains("*SRCDBG")) {
			// The notice only informs; compilation continues either way.
			if (!applicationPreferences.getBoolean("synetia.ui.editor.ignore.no.eventfile", false)) {
				Notifier.info(Messages.ui_compile_notify_title, Messages.ui_compile_handler_noeventfile
						+ System.lineSeparator() + Messages.ui_compile_handler_noeventfile2);
			}
		}

		// A separate context supplies the per-compile values that CompileJob injects by type and
		// by the name "compile.command", while the other services come from the handler's context.
		IEclipseContext additionalContext = EclipseContextFactory.create();
		additionalContext.set(IRemoteObject.class, source);
		additionalContext.set("compile.command", command);
		CompileJob job = ContextInjectionFactory.make(CompileJob.class, context, additionalContext);
		// The rule is keyed on the connection name only, so jobs for different sources on one
		// connection share an equal rule.
		job.setRule(new ConnectionRule(connection.getName()));
		job.schedule();
	}

	/**
	 * Returns the first dirty part whose remote editor shows this source, or null when the source
	 * is not open or has no unsaved changes.
	 */
	private MPart getDirtyEditorPart(IRemoteObject source) {
		MPart result = null;

		// Built with the same helper format as editor inputs so the exact string comparison below
		// can match.
		String inputUri = EditorInputUriUtil.buildInputUri(source.getConnection().getName(), source.getPath());
		Collection<MPart> parts = partService.getParts();

		for (MPart part : parts) {
			Object partObject = part.getObject();
			if (partObject == null //
					|| !(partObject instanceof IRemoteEditor)) {
				continue;
			}

			IRemoteEditor editor = (IRemoteEditor) partObject;
			if (editor.getInputUri().equals(inputUri) //
					&& part.isDirty()) {
				result = part;
				break;
			}
		}

		return result;

	}

}
