/*
 * Preference tree node with id synetia.ui.compile.commands, placed under synetia.ui.compile. It
 * builds the compiler commands page and hands it both this node and the compile settings provider
 * supplied at construction.
 */
package synetia.ui.pref;

import synetia.i18n.Messages;
import synetia.services.api.ICompileSettingsProvider;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.PreferencePage;

import org.eclipse.swt.widgets.Composite;

public class CompilerPreferenceNode extends PreferenceNode {

	private ICompileSettingsProvider compileSettingsProvider;

	public CompilerPreferenceNode(ICompileSettingsProvider compileSettingsProvider) {
		this.compileSettingsProvider = compileSettingsProvider;
		setId("synetia.ui.compile.commands");
		setParentId("synetia.ui.compile");
		setName(Messages.ui_pref_compile_commands);
		setDescription(Messages.ui_pref_compile_desc);
	}

	@Override
	public PreferencePage buildPage(Composite parent) {
		return new CompilerPreferencePage(parent, this, compileSettingsProvider);
	}

}
