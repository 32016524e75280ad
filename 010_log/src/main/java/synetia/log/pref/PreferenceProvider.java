/*
 * Builds a single Logging preference node holding a scope and a level selection and hands it to
 * the bound preferences service. The service must be bound before activate runs, because activate
 * adds each node to it right away. The stored values are the lowercase enum names, which the
 * application log listener reads back at start.
 */
package synetia.log.pref;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import synetia.ui.pref.api.IPreferenceNode;
import synetia.ui.pref.api.IPreferencesService;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.SelectionPreference;

/**
 * Provides preferences for the log service.
 *
 */
public class PreferenceProvider {

    private List<IPreferenceNode> preferenceNodes = new LinkedList<>();
    private IPreferencesService service;

    void activate() {
        PreferenceNode node = (PreferenceNode) new PreferenceNode()
                .setId("synetia.log")
                .setName("Logging")
                .setDescription("This settings will change the logging of the application. The application log can be found in the workspace folder under <workspace>/.metadata/.application.log.");

        node.setPreferences(buildPreferences());
        preferenceNodes.add(node);

        for (IPreferenceNode n : preferenceNodes) {
            service.add(n);
        }
    }

    private Set<Preference> buildPreferences()  {
        // A hash set, so the two preferences keep no insertion order.
        Set<Preference> preferences = new HashSet<>();

        // log scope
        SelectionPreference preference = new SelectionPreference();
        preference.setId(PreferenceConstants.PREF_SCOPE);
        preference.setType(Set.class);
        preference.setName("Scope");
        // Default scope all; the listener maps the stored name with Scope.valueOf, so these names
        // must match its own enum.
        preference.setValue(PreferenceConstants.Scope.all.name());
        preference.addSuggestion(PreferenceConstants.Scope.all.name());
        preference.addSuggestion(PreferenceConstants.Scope.application.name());
        preferences.add(preference);

        // log level
        preference = new SelectionPreference();
        preference.setId(PreferenceConstants.PREF_LOG_LEVEL);
        preference.setType(Set.class);
        preference.setName("Level");
        // Default level error; the listener compares its trimmed labels ignoring case, so error
        // gives threshold 1 and debug gives 4.
        preference.setValue(PreferenceConstants.Level.error.name());
        preference.addSuggestion(PreferenceConstants.Level.debug.name());
        preference.addSuggestion(PreferenceConstants.Level.info.name());
        preference.addSuggestion(PreferenceConstants.Level.warn.name());
        preference.addSuggestion(PreferenceConstants.Level.error.name());
        preferences.add(preference);

        return preferences;
    }


    public void bindPreferenceService(IPreferencesService service) {
        this.service = service;
    }

    public void unbindPreferenceService(IPreferencesService service) {
        // Clears the reference; a later activate needs a fresh binding first.
        this.service = null;
    }
}
