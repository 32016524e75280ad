/*
 * Lets the user pick which compile setting a selected source member or stream file uses, and
 * stores that pick with the object. execute filters the full list from ICompileSettingsProvider to
 * IFS settings for stream files and to the others otherwise. It sorts the list by name, preselects
 * the setting whose id is stored under command.id, and writes the chosen id back through
 * CompileSettingsProvider. The nested label provider shows each setting together with its command.
 */
package synetia.ui.explorer.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.common.ui.ListDialog;
import synetia.i18n.Messages;
import synetia.services.api.ICompileSettings;
import synetia.services.api.ICompileSettingsProvider;
import synetia.ui.compile.CompileSettingsProvider;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;

public class SetCompileCommandHandler {

	/**
	 * Reads and saves the per-object Properties; the catalog of available settings comes from the
	 * ICompileSettingsProvider passed to execute.
	 */
	@Inject
	private CompileSettingsProvider memberCsProvider;
	
	@CanExecute
	public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		// Only a source member or stream file has compile settings.
		return selection.getFirstElement() instanceof SourceMember || selection.getFirstElement() instanceof StreamFile;
	}
	
	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, 
			ICompileSettingsProvider compileSettingsProvider, 
			@Optional @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection) {
		if (selection == null || selection.isEmpty())
			return;
		// Only the first selected element is used, even when more are selected.
		IRemoteObject member = (IRemoteObject) selection.getFirstElement();
		List<ICompileSettings> compileSettings = new ArrayList<>(compileSettingsProvider.list());
		// we can use compile command for IFS, but this set is returning all
		compileSettings = compileSettings.stream().filter(cs -> {
			// A stream file is offered only settings flagged for IFS, and a source member only the
			// others.
			if (member instanceof StreamFile)
				return cs.isIfsSetting();
			else
				return !cs.isIfsSetting();
		}).collect(Collectors.toList());
		Collections.sort(compileSettings, new Comparator<ICompileSettings>() {

			@Override
			public int compare(ICompileSettings cs1, ICompileSettings cs2) {
				// String.compareTo orders by character code, so uppercase names sort before
				// lowercase ones: Zeta comes before alpha.
				return cs1.getName().compareTo(cs2.getName());
			}
		});
		Properties properties = memberCsProvider.get(member);
		ListDialog dialog = new ListDialog(shell);
		dialog.setInput(compileSettings);
		dialog.setContentProvider(new ArrayContentProvider());
		dialog.setLabelProvider(new CompileSettingsLabelProvider());
		dialog.setMessage(Messages.ui_handler_compile_command_message);
		dialog.setTitle(Messages.ui_handler_compile_command_title);
		// The stored id is looked up again in the settings provider to preselect its entry;
		// without a stored id nothing is preselected.
		if (properties.containsKey("command.id")) {
			dialog.setInitialSelections(
					new Object[] { compileSettingsProvider.get(properties.get("command.id").toString()) });
		}
		dialog.open();
		Object[] result = dialog.getResult();
		// A null or empty result saves nothing; otherwise the first chosen setting's id replaces
		// command.id and the whole Properties object is saved.
		if (result != null && result.length > 0) {
			ICompileSettings settings = (ICompileSettings) result[0];
			properties.put("command.id", settings.getId());
			memberCsProvider.save(member, properties);
		}
	}
	
	/**
	 * Labels a setting as its name, or as its name followed by the compile command in parentheses,
	 * such as Bound (CRTBNDRPG); an empty or null command shows the name alone.
	 */
	class CompileSettingsLabelProvider extends LabelProvider {
		
		@Override
		public String getText(Object element) {
			if (element instanceof ICompileSettings) {
				ICompileSettings compileSetting = (ICompileSettings) element;
				if (StringUtils.isEmpty(compileSetting.getCompileCommand()))
					return ((ICompileSettings) element).getName();
				else
					return compileSetting.getName() + " (" + compileSetting.getCompileCommand() + ")";
			}
			// Anything that is not a compile setting falls back to the default label.
			return super.getText(element);
		}
		
	}
	
}
