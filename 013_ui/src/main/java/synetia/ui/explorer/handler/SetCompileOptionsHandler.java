/*
 * Opens an options dialog for a selected source member or stream file and stores the edited
 * compile options with that object. The compile setting comes from the command.id stored with the
 * object, falling back to the provider's default for it. The setting's command and arguments seed
 * the dialog, and on OK the result is written under compile.options through
 * CompileSettingsProvider.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Properties;

import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.services.api.ICompileSettings;
import synetia.services.api.ICompileSettingsProvider;
import synetia.ui.compile.CompileOptionsDialog;
import synetia.ui.compile.CompileSettingsProvider;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Shell;

public class SetCompileOptionsHandler {

	/**
	 * Per-object Properties store holding command.id and compile.options.
	 */
	@Inject
	private CompileSettingsProvider memberCompileSettingsProvider;
	
	/**
	 * Catalog of compile settings, looked up by id or as the default for an object.
	 */
	@Inject 
	private ICompileSettingsProvider compileSettingsProvider;
	
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		// Only a source member or stream file has compile settings.
		return selection.getFirstElement() instanceof SourceMember || selection.getFirstElement() instanceof StreamFile;
	}
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell,
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection,
			IEclipseContext context) {
		if (selection == null || selection.isEmpty())
			return;
		IRemoteObject source = (IRemoteObject) selection.getFirstElement();
		// find the appropriate compile settings
		Properties properties = memberCompileSettingsProvider.get(source);
		ICompileSettings compileSettings;
		// A saved "command.id" that still resolves wins; otherwise the provider's default for this
		// object type is used.
		if (properties != null && properties.containsKey("command.id"))
			compileSettings = compileSettingsProvider.get(properties.getProperty("command.id"));
		else
			compileSettings = compileSettingsProvider.getDefault(source);
		// A stored id that no longer resolves to a setting also falls back to the default.
		if (compileSettings == null)
			compileSettings = compileSettingsProvider.getDefault(source);
		String command = compileSettings.getCompileCommand();
		String options = properties.getProperty("compile.options");
		String args = compileSettings.getCompileArguments();
		// Null values become empty strings for the blank test below. For example, blank stored
		// options with arguments DBGVIEW(*SOURCE) start the dialog with DBGVIEW(*SOURCE), while
		// non-blank stored options are shown unchanged.
		if (options == null)
			options = "";
		if (args == null)
			args = "";
		// initial values: member properties or compile settings arguments
		options = (options.trim().isEmpty()) ? args : options; 
		// The prompt names the object and shows its command in upper case; the command and the
		// object's connection are handed to the dialog as well.
		CompileOptionsDialog dialog = new CompileOptionsDialog(shell, Messages.ui_handler_compile_options_title,
				String.format(Messages.ui_handler_compile_options_prompt, source.getName(), command.toUpperCase()),
				options, command, source.getConnection());
		// The dialog is built with new, so its injected members are filled from the handler's
		// context here, before it opens.
		ContextInjectionFactory.inject(dialog, context);
		// Only OK saves; the dialog value replaces compile.options, and the other stored keys are
		// kept in the same Properties object.
		if (dialog.open() == IDialogConstants.OK_ID) {
			properties.put("compile.options", dialog.getValue());
			memberCompileSettingsProvider.save(source, properties);
		}
	}
	
}
