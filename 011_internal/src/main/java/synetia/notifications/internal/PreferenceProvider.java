/*
 * Builds one preference node holding a notification placement choice and adds it to, or removes it
 * from, a preferences service when that service is bound or unbound. The constructor fills the
 * node list once, so later bind and unbind calls hand over the same node object.
 */
package synetia.notifications.internal;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.ui.pref.api.IPreferenceNode;
import synetia.ui.pref.api.IPreferenceProvider;
import synetia.ui.pref.api.IPreferencesService;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.SelectionPreference;

/** Notification preferences
 */
public class PreferenceProvider implements IPreferenceProvider {

	/**
	 * Filled only by the constructor; getPreferenceNodes returns this list itself, not a copy.
	 */
	private final List<IPreferenceNode> preferenceNodes = new LinkedList<>();
	
	public PreferenceProvider(){
		PreferenceNode node = (PreferenceNode) new PreferenceNode().
				setId("synetia.notifications")
			  .setName(Messages.ui_pref_notifications);
		
		node.setPreferences(buildPreferences());
		
		preferenceNodes.add(node);
	}
	
	private Set<Preference> buildPreferences(){
		Set<Preference> preferences = new HashSet<>();
		
		SelectionPreference preference = new SelectionPreference();
		preference.setId("synetia.notifications.position");
		preference.setType(Set.class);
		preference.setName(Messages.ui_pref_notifications_pos);
		// The default is stored as the enum constant's name string, and it also appears among the
		// four suggestions below.
		preference.setValue(Notifier.Placement.WINDOW_BOTTOM.name());
		preference.addSuggestion(Notifier.Placement.SCREEN_CENTER.name());
		preference.addSuggestion(Notifier.Placement.SCREEN_BOTTOM.name());
		preference.addSuggestion(Notifier.Placement.WINDOW_BOTTOM.name());
		preference.addSuggestion(Notifier.Placement.WINDOW_CENTER.name());
		preferences.add(preference);
		
		
		return preferences;	
	}
	
	public void bindPreferenceService(IPreferencesService service){
		for(IPreferenceNode node : getPreferenceNodes()){
			// Adds the node instances kept in preferenceNodes, so unbindPreferenceService passes
			// the very objects added here.
			service.add(node);
		}
	}
	
	public void unbindPreferenceService(IPreferencesService service){
		for(IPreferenceNode node : getPreferenceNodes()){
			service.remove(node);
		}
	}
	
	public List<IPreferenceNode> getPreferenceNodes() {		
		return preferenceNodes;
	}


}
