/*
 * Holds the compile settings offered to the editor: a live list that callers read and edit, plus
 * one default snapshot per setting, built as it is added. The constructor seeds three built-in
 * entries through add. setPreferences then attaches the preference store, turns child nodes named
 * with ".user." into entries, listens for changes and overlays stored values onto every entry.
 * getDefault picks an entry by source type, and restoreDefaults erases non-user nodes and rebuilds
 * both lists from the snapshots.
 */
package synetia.services.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import synetia.common.debug.Debug;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.services.api.CompileSettings;
import synetia.services.api.ICompileSettings;
import synetia.services.api.ICompileSettingsProvider;
import synetia.services.debug.Option;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Provide default compile settings
 */
public class CompileSettingsProvider implements ICompileSettingsProvider {
	
	/**
	 * Fallback id for getDefault; init registers no entry with it, so get returns null unless one
	 * is added later.
	 */
	private static final String DEFAULT = "synetia.ui.editor.compiler.rpgpgm"; //$NON-NLS-1$
	
	/**
	 * Scanned front to back by get and getDefault, so the first match wins.
	 */
	private List<ICompileSettings> settings = new ArrayList<ICompileSettings>();
	/**
	 * Re-added by restoreDefaults in place of the live entries.
	 */
	private List<ICompileSettings> fDefaultsettings = new ArrayList<ICompileSettings>();
	
	private Debug logger = Debug.getInstance();
	private IEclipsePreferences fCompilePreferences;

	private PreferenceChangeListener preferenceChangeListener = new PreferenceChangeListener();

	public CompileSettingsProvider() {
		super();
		init();
	}
	
	private void init() {
		CompileSettings cs;
		
		cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.srvpgm") //$NON-NLS-1$
				.setName("Service Program") //$NON-NLS-1$
				.setCompileCommand("CRTSRVPGM") //$NON-NLS-1$
				.setArguments("SRVPGM(${object_library}/${name})"); //$NON-NLS-1$
		add(cs);

		cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.cmd") //$NON-NLS-1$
				.setName("Command") //$NON-NLS-1$
				.setCompileCommand("CRTCMD") //$NON-NLS-1$
				.setArguments("CMD(${object_library}/${name}) SRCFILE(${library}/${fileName}) "
						+ "SRCMBR(${name}) PGM(${name}) OPTION(*EVENTF) " ) //$NON-NLS-1$
				.addDefaultSourceType("cmd"); //$NON-NLS-1$
		add(cs);
		
		cs = new CompileSettings()
				.setId("synetia.ui.editor.compiler.cmd.ifs") //$NON-NLS-1$
				.setName("Command (Stream File)") //$NON-NLS-1$
				.setCompileCommand("CRTCMD") //$NON-NLS-1$
				.setArguments("CMD(${object_library}/${basename}) SRCSTMF('${ifspath}') "
						+ "PGM(${basename}) OPTION(*EVENTF)" ) //$NON-NLS-1$
				.setIfsSetting(true)
				.addDefaultSourceType("cmd"); //$NON-NLS-1$
		add(cs);

	}
	
	/**
	 * The entry is appended before the overlay so that get can find it by id, and the snapshot is
	 * built after it, so it reflects whatever stored values were applied then.
	 */
	@Override
	public void add(ICompileSettings compileSettings) {
		this.settings.add(compileSettings);
		updateCompileSettings(compileSettings.getId());
		this.fDefaultsettings.add(new CompileSettings(compileSettings));
	}
	
	@Override
	public List<ICompileSettings> list() {
		return Collections.unmodifiableList(settings);
	}
	
	@Override
	public IEclipsePreferences getPreferences() {
		return this.fCompilePreferences;
	}
	
	private void updateCompileSettings() {
		for (ICompileSettings cs : this.settings){
			updateCompileSettings(cs.getId());
		}
	}
	
	/**
	 * Copies each non-blank key of the node named after the id onto the setting; blank or missing
	 * keys keep the current value. A stored suffix "cmd,clp" becomes [cmd, clp], pieces untrimmed.
	 */
	private void updateCompileSettings(String id){
		if (this.fCompilePreferences == null){
			logger.debug(Option.prefs, "Preferences not set yet. Cannot store persisted values for compile settings " + id);
			return;
		}
		ICompileSettings cs =get(id);
		if (cs == null){
			logger.debug(Option.prefs, "Could not update compile settings for id " + id + ". Compile settings not found");
		} else {

			Preferences node = fCompilePreferences.node(id);

			if (!node.get("name", "").trim().isEmpty()){
				cs.setName(node.get("name", ""));
				logger.debug(Option.prefs, "Compile settings name " + id + " updated");
			}

			if (!node.get("ifs", "").trim().isEmpty()){
				cs.setIfs(node.getBoolean("ifs", false));
				logger.debug(Option.prefs, "Compile settings ifs " + id + " updated");
			}
			
			if (!node.get("command", "").trim().isEmpty()){
				cs.setCompileCommand(node.get("command", ""));
				logger.debug(Option.prefs, "Compile settings command " + id + " updated");
			}
			
			if (!node.get("arguments", "").trim().isEmpty()){
				cs.setArguments(node.get("arguments", ""));
				logger.debug(Option.prefs, "Compile settings arguments " + id + " updated");
			}
			
			if (!node.get("suffix", "").trim().isEmpty()){
				cs.setDefaultSourceTypes(Arrays.asList(node.get("suffix", "").split(",")));
				logger.debug(Option.prefs, "Compile settings suffixes " + node.get("suffix","") + " updated");
			}
		}
	}
	
	@Override
	public ICompileSettings get(String id) {
		for (ICompileSettings cs : this.settings) {
			if (cs.getId().equals(id)) {
				return cs;
			}
		}
		return null;
	}
	
	@Override
	public ICompileSettings getDefault(IRemoteObject source) {
		String sourceType = resolveSourceType(source);
		if (sourceType != null){
			sourceType = sourceType.toLowerCase();
		}
		for (ICompileSettings cs : this.settings) {
			if (cs.getDefaultSourceTypes().contains(sourceType)) {
				if (!(source instanceof StreamFile)){
					return cs;
				} else {
					if (cs.isIfsSetting()) {
						return cs;
					}
				}
			}
		}
		// Also reached for objects that are neither members nor stream files, whose resolved type
		// is null.
		return get(CompileSettingsProvider.DEFAULT);
	}

	private String resolveSourceType(IRemoteObject sourceObject) {
		if (sourceObject instanceof SourceMember){
			return ((SourceMember) sourceObject).getSourceType();
		}
		if (sourceObject instanceof StreamFile){
			// Extension without the dot, e.g. "cmd" for "a.cmd"; empty when there is none.
			return FilenameUtils.getExtension(((StreamFile)sourceObject).getName());
		}
		return null;
	}

	@Override
	public void setPreferences(IEclipsePreferences preferences) {
		this.fCompilePreferences = preferences;
		this.addUserCommands();
		this.addPreferencesListener();
		updateCompileSettings();
		
	}

	private void addUserCommands() {
		try {
			for (String name : this.fCompilePreferences.childrenNames()){
				// Such entries start with only an id and get their values from the overlay in add.
				if (name.contains(".user.")) {
					CompileSettings cs = new CompileSettings().setId(name);
					this.add(cs);
				}
			}
		} catch (Exception e) {
			
		}
	}

	private void addPreferencesListener() {
		getPreferences().addPreferenceChangeListener(this.preferenceChangeListener);
	}
	
	class PreferenceChangeListener implements IEclipsePreferences.IPreferenceChangeListener{

		@Override
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			if (get(event.getKey()) != null) {
				updateCompileSettings(event.getKey());
			}
		}
		
	}

	@Override
	public ICompileSettings create() {
		String id = null;
		do{
			id = "synetia.ui.editor.compiler.user." + (new Random().nextInt(10000) + 1000); //$NON-NLS-1$
		} while (this.get(id) != null);
		CompileSettings settings = new CompileSettings();
		settings.setId(id);
		return settings;
	}

	@Override
	public void remove(String Id) {
		this.settings.remove(get(Id));
		// The default copies are separate objects, so they are matched by id.
		this.fDefaultsettings.removeIf(cs -> cs.getId().equals(Id));
		try {
			if (this.fCompilePreferences.nodeExists(Id)) {
				this.fCompilePreferences.node(Id).removeNode();
			}
		} catch (BackingStoreException e) {
			this.logger.error(e.getMessage(), e);
		}
	}
	

	@Override
	public void restoreDefaults() {
		// Built-in nodes are erased first, so re-adding finds no stored values for them and they
		// return to their snapshots, while .user. entries keep their nodes and values.
		erasePreferences();
		// Copied out because add appends to both lists being cleared.
		List<ICompileSettings> temp = new ArrayList<>(this.fDefaultsettings);
		this.settings.clear();
		this.fDefaultsettings.clear();
		temp.forEach(this::add);
	}

	private void erasePreferences(){
		try {
			for (ICompileSettings cs : settings){
				if (!cs.getId().contains(".user.")){
					if (this.fCompilePreferences.nodeExists(cs.getId())) {
						Preferences node = this.fCompilePreferences.node(cs.getId());
						node.removeNode();
					}
				}
			}
			fCompilePreferences.flush();
		} catch (BackingStoreException e) {
			this.logger.error("Error erasing settings",e);
		}
	}
}
