/*
 * Builds the application's built-in preference tree when activated and hands each node to a
 * preferences service. activate creates general, network, appearance, print, compile, debug, jobs
 * and messages nodes from sets of plain Preference objects, and also builds custom node classes
 * from the text attribute service, compile settings provider and user action store. The finished
 * list is kept in a field, so registration happens in either activate or bindPreferenceService,
 * whichever runs once both the nodes and the service exist. The other bind and unbind methods only
 * swap fields, and those fields are passed into nodes only while activate runs.
 */
package synetia.ui.pref;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import synetia.i18n.Messages;
import synetia.services.api.ICompileSettingsProvider;
import synetia.services.api.ITextAttributeService;
import synetia.ui.pref.api.FilePreference;
import synetia.ui.pref.api.IPreferenceNode;
import synetia.ui.pref.api.IPreferenceProvider;
import synetia.ui.pref.api.IPreferencesService;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferenceNode;
import synetia.ui.pref.api.SelectionPreference;
import synetia.ui.themes.Theme;
import synetia.ui.useraction.IUserActionStore;

public class PreferenceProvider implements IPreferenceProvider {

    /**
     * Target for registration. It is null until bound and again after unbind; if activate runs
     * while it is null, the nodes are built but none is registered.
     */
    private IPreferencesService preferenceService;
    private ITextAttributeService textAttributeService;
    private IUserActionStore userActionStore;
    private ICompileSettingsProvider compileSettingsProvider;

    /**
     * Nodes created by activate, in creation order. It is null before activate, and
     * bindPreferenceService checks that to tell whether there is anything to register yet.
     */
    private List<IPreferenceNode> preferenceNodes;

    /**
     * Rebuilds the whole list on every call, so a second call with a bound service hands a second
     * set of node objects to preferenceService.add. Collaborators for the custom nodes must be
     * bound before this runs, because their field values at this moment are what the node
     * constructors receive.
     */
    public void activate() {
        preferenceNodes = new LinkedList<IPreferenceNode>();

        // The chained setter result is cast back to PreferenceNode so setPreferences can be called
        // on it. Order 1 is set on this node only; no other node built here gets an order value.
        PreferenceNode node = (PreferenceNode) new PreferenceNode().setId("synetia.ui.general") //$NON-NLS-1$
                .setName(Messages.ui_pref_node_general).setOrder(1);
        node.setPreferences(buildGeneralPreferences());
        preferenceNodes.add(node);

        // The parent id repeats the general node's id string exactly, so renaming one means
        // renaming the other; the colors and fonts node below depends on the appearance id in the
        // same way.
        node = (PreferenceNode) new PreferenceNode().setId("synetia.ui.general.network") //$NON-NLS-1$
                .setName(Messages.ui_pref_node_network)
                .setParentId("synetia.ui.general"); //$NON-NLS-1$
        node.setPreferences(buildNetworkPreferences());
        preferenceNodes.add(node);
        preferenceNodes.add(new SslPreferenceNode());

        node = (PreferenceNode) new PreferenceNode().setId("synetia.ui.appearance") //$NON-NLS-1$
                .setName(Messages.ui_pref_node_appearance);
        node.setPreferences(buildAppearancePreferences());
        preferenceNodes.add(node);

        // Receives whatever textAttributeService holds at this moment, which is null if that
        // service has not been bound before activate.
        IPreferenceNode textAttributeNode = new ColorsFontsPreferenceNode(
                textAttributeService)
                .setId("synetia.ui.appearance.colorsfonts").setName(Messages.ui_pref_node_cf) //$NON-NLS-1$
                .setParentId("synetia.ui.appearance"); //$NON-NLS-1$
        preferenceNodes.add(textAttributeNode);

        // print
        node = (PreferenceNode) new PreferenceNode().setId("synetia.ui.print") //$NON-NLS-1$
                .setName(Messages.ui_pref_node_print);
        node.setPreferences(buildPrintPreferences());
        preferenceNodes.add(node);

        // compile
        node = (PreferenceNode) new PreferenceNode().setId("synetia.ui.compile") //$NON-NLS-1$
                .setName(Messages.ui_pref_compile);
        node.setPreferences(buildCompilePreferences());
        preferenceNodes.add(node);

        // debug
        node = (PreferenceNode) new PreferenceNode().setId("synetia.ui.debug") //$NON-NLS-1$
                .setName(Messages.ui_pref_node_debug);
        node.setPreferences(buildDebugPreferences());
        preferenceNodes.add(node);

        // compiler
        node = new CompilerPreferenceNode(compileSettingsProvider);
        preferenceNodes.add(node);

        node = new UserActionPreferenceNode(userActionStore);
        preferenceNodes.add(node);

        // jobs
        node = (PreferenceNode) new PreferenceNode().setId("synetia.ui.jobs").setName(Messages.ui_jobs); //$NON-NLS-1$
        node.setPreferences(buildJobPreferences());
        preferenceNodes.add(node);

        // messages
        node = (PreferenceNode) new PreferenceNode().setId("synetia.ui.messages") //$NON-NLS-1$
                .setName(Messages.ui_message);
        node.setPreferences(buildMessagesPreferences());
        preferenceNodes.add(node);

        // register into preference store
        if (preferenceService != null) {
            for (IPreferenceNode n : preferenceNodes) {
                preferenceService.add(n);
            }
        }
    }

    /**
     * Values are stored as strings even for Integer and Boolean types; Boolean.FALSE.toString()
     * yields "false". The timeout and the interval both default to "30".
     */
    private Set<Preference> buildJobPreferences() {
        // A HashSet keeps no insertion order, and none of these three preferences sets an order
        // value, so their sequence is left to whoever reads the set.
        Set<Preference> preferences = new HashSet<Preference>();

        Preference preference = new Preference();
        preference.setId("synetia.ui.jobs.endjob.timeout"); //$NON-NLS-1$
        preference.setType(Integer.class);
        preference.setName(Messages.ui_pref_jobs_timeout);
        preference.setValue("30"); //$NON-NLS-1$
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.jobs.start"); //$NON-NLS-1$
        preference.setType(Boolean.class);
        preference.setName(Messages.ui_pref_jobs_start);
        preference.setValue(Boolean.FALSE.toString());
        preference.setDescription(Messages.ui_pref_jobs_start_desc);
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.jobs.interval"); //$NON-NLS-1$
        preference.setType(Integer.class);
        preference.setName(Messages.ui_pref_jobs_interval);
        preference.setValue("30"); //$NON-NLS-1$
        preference.setDescription(Messages.ui_pref_jobs_interval_desc);
        preferences.add(preference);

        return preferences;
    }

    /**
     * Same start flag and interval pair as the jobs page, defaulting to "false" and "30"; only the
     * ids and message texts differ.
     */
    private Set<Preference> buildMessagesPreferences() {
        Set<Preference> preferences = new HashSet<Preference>();

        Preference preference = new Preference();
        preference.setId("synetia.ui.messages.start"); //$NON-NLS-1$
        preference.setType(Boolean.class);
        preference.setName(Messages.ui_pref_messages_start);
        preference.setValue(Boolean.FALSE.toString());
        preference.setDescription(Messages.ui_pref_messages_start_desc);
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.messages.interval"); //$NON-NLS-1$
        preference.setType(Integer.class);
        preference.setName(Messages.ui_pref_messages_interval);
        preference.setValue("30"); //$NON-NLS-1$
        preference.setDescription(Messages.ui_pref_messages_interval_desc);
        preferences.add(preference);

        return preferences;
    }

    /**
     * builds the kludgey but working debug page. 
     * 
     * @return Debug related preferences. 
     */
    private Set<Preference> buildDebugPreferences() {
        Set<Preference> preferences = new HashSet<Preference>();

        // A FilePreference rather than a plain Preference, with setSelectFolder(true) and no type
        // set, unlike every other preference built in this class.
        FilePreference preference = new FilePreference();
        preference.setId("synetia.ui.debug.jtopen"); //$NON-NLS-1$
        preference.setName(Messages.ui_pref_node_debug_name);
        preference.setDescription(Messages.ui_pref_node_debug_desc);
        preference.setSelectFolder(true);
        preference.setValue(""); //$NON-NLS-1$
        preferences.add(preference);

        return preferences;
    }

    /**
     * Creates the Compile preferences page
     * 
     * @return Compile related preferences.
     */
    private Set<Preference> buildCompilePreferences() {

        Set<Preference> preferences = new HashSet<Preference>();

        Preference preference = new Preference();
        preference.setId("synetia.ui.editor.ignore.no.eventfile"); //$NON-NLS-1$
        preference.setType(Boolean.class);
        preference.setName(Messages.ui_pref_node_compile_eventf_name);
        preference.setDescription(Messages.ui_pref_node_compile_eventf_desc);
        preference.setValue(Boolean.FALSE.toString());
        // The only preference on this page, yet it carries order 8.
        preference.setOrder(8);
        preferences.add(preference);

        return preferences;
    }

    /**
     * Both general flags default to "true" and carry no order value.
     */
    private Set<Preference> buildGeneralPreferences() {

        Set<Preference> preferences = new HashSet<Preference>();

        Preference preference = new Preference();
        preference.setId("synetia.ui.general.promptonexit"); //$NON-NLS-1$
        preference.setType(Boolean.class);
        preference.setName(Messages.ui_pref_node_general_exit);
        preference.setValue(Boolean.TRUE.toString());
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.general.versioncheck"); //$NON-NLS-1$
        preference.setType(Boolean.class);
        preference.setName(Messages.ui_pref_node_general_versioncheck);
        preference.setValue(Boolean.TRUE.toString());
        preferences.add(preference);

        return preferences;
    }

    /**
     * Order values 1 to 6 are the only sequencing these six entries have, because the HashSet
     * drops insertion order. Each proxy flag is numbered just before its host and port entries,
     * HTTP first with "proxy" and "3128", then SOCKS with "localhost" and "1080".
     */
    private Set<Preference> buildNetworkPreferences() {

        Set<Preference> preferences = new HashSet<Preference>();

        Preference preference = new Preference();
        preference.setId("synetia.ui.general.network.http.proxy"); //$NON-NLS-1$
        preference.setType(Boolean.class);
        preference.setName(Messages.ui_pref_node_network_http_proxy_name);
        preference.setValue(Boolean.FALSE.toString());
        preference.setOrder(1);
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.general.network.http.proxy.host"); //$NON-NLS-1$
        preference.setType(String.class);
        preference.setName(Messages.ui_pref_node_network_http_proxy_host);
        preference.setValue("proxy"); //$NON-NLS-1$
        preference.setOrder(2);
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.general.network.http.proxy.port"); //$NON-NLS-1$
        preference.setType(Integer.class);
        preference.setName(Messages.ui_pref_node_network_http_proxy_port);
        preference.setValue("3128"); //$NON-NLS-1$
        preference.setOrder(3);
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.general.network.socks.proxy"); //$NON-NLS-1$
        preference.setType(Boolean.class);
        preference.setName(Messages.ui_pref_node_network_proxy_name);
        preference.setValue(Boolean.FALSE.toString());
        preference.setOrder(4);
        preference.setDescription(Messages.ui_pref_node_network_proxy_desc);
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.general.network.socks.proxy.host"); //$NON-NLS-1$
        preference.setType(String.class);
        preference.setName(Messages.ui_pref_node_network_proxy_host);
        preference.setValue("localhost"); //$NON-NLS-1$
        preference.setOrder(5);
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.general.network.socks.proxy.port"); //$NON-NLS-1$
        preference.setType(Integer.class);
        preference.setName(Messages.ui_pref_node_network_proxy_port);
        preference.setValue("1080"); //$NON-NLS-1$
        preference.setOrder(6);
        preferences.add(preference);

        return preferences;
    }

    private Set<Preference> buildAppearancePreferences() {

        Set<Preference> preferences = new HashSet<Preference>();

        // A SelectionPreference holding a theme name as a String, defaulting to the Classic
        // constant's name.
        SelectionPreference preference = new SelectionPreference();
        preference.setId("synetia.ui.appearance.theme"); //$NON-NLS-1$
        preference.setType(String.class);
        preference.setName(Messages.ui_pref_node_appearance_theme);
        preference.setValue(Theme.Classic.name());

        // Theme.values() returns the constants in declaration order, so the suggestions follow the
        // enum and pick up any new constant without changes here. Classic must remain a constant,
        // or the default above no longer compiles.
        for (Theme theme : Theme.values()) {
            preference.addSuggestion(theme.name());
        }
        preferences.add(preference);

        return preferences;
    }

    /**
     * Three print flags, each defaulting to "true", ordered 1 to 3 because the HashSet keeps no
     * sequence of its own.
     */
    private Set<Preference> buildPrintPreferences() {
        Set<Preference> preferences = new HashSet<Preference>();

        Preference preference = new Preference();
        preference.setId("synetia.ui.print.linenumbers"); //$NON-NLS-1$
        preference.setType(Boolean.class);
        preference.setName(Messages.ui_pref_node_print_linenumbers);
        preference.setValue(Boolean.TRUE.toString());
        preference.setOrder(1);
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.print.header"); //$NON-NLS-1$
        preference.setType(Boolean.class);
        preference.setName(Messages.ui_pref_node_print_pageheader);
        preference.setValue(Boolean.TRUE.toString());
        preference.setOrder(2);
        preferences.add(preference);

        preference = new Preference();
        preference.setId("synetia.ui.print.footer"); //$NON-NLS-1$
        preference.setType(Boolean.class);
        preference.setName(Messages.ui_pref_node_print_pagenumbers);
        preference.setValue(Boolean.TRUE.toString());
        preference.setOrder(3);
        preferences.add(preference);
        return preferences;
    }

    /**
     * Stores the service and, if activate has already built the nodes, registers each one now. If
     * activate comes later, it registers them itself. Binding a new service after an unbind hands
     * the same node objects to the new service.
     */
    public void bindPreferenceService(IPreferencesService service) {
        preferenceService = service;
        if (preferenceNodes != null) {
            for (IPreferenceNode n : preferenceNodes) {
                preferenceService.add(n);
            }
        }
    }

    /**
     * Only clears the field; nothing is taken back from the service being unbound.
     */
    public void unbindPreferenceService(IPreferencesService service) {
        preferenceService = null;
    }

    /**
     * Has effect on the colors and fonts node only if bound before activate, because the field is
     * read only there.
     */
    public void bindTextAttributeService(ITextAttributeService service) {
        textAttributeService = service;
    }

    public void unbindTextAttributeService(ITextAttributeService service) {
        textAttributeService = null;
    }

    /**
     * As with the text attribute service, only a value bound before activate reaches the compiler
     * node.
     */
    public void bindCompileSettingsProvider(ICompileSettingsProvider compileSettingsProvider) {
        this.compileSettingsProvider = compileSettingsProvider;
    }

    public void unbindCompileSettingsProvider(ICompileSettingsProvider compileSettingsProvider) {
        this.compileSettingsProvider = null;
    }

    /**
     * The user action node keeps the store it gets during activate, so a later bind or unbind does
     * not reach that node.
     */
    public void bindUserActionStore(IUserActionStore userActionStore) {
        this.userActionStore = userActionStore;
    }

    public void unbindUserActionStore(IUserActionStore userActionStore) {
        this.userActionStore = null;
    }
}
