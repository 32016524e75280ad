/*
 * Builds and runs an explorer part that shows remote connections in one of two JFace trees, a
 * library/object tree and a stream-file tree. Both trees are stacked with a panel that is shown
 * when no connection exists. postConstruct wires the shared providers, filters, menus and
 * preferences, then showComponents picks the top control from the connection list and the saved
 * view choice. Event-broker topics drive the rest: input changes and moves up a level go through
 * setViewerInput on the showing tree, view switches flip qsysViewerShowing and rerun
 * showComponents, and filter or connection events rebuild the filters or refresh the tree. Compile
 * result changes refresh the affected member or stream file, and the showing view is written to
 * preferences on each switch and on persist.
 */
package synetia.ui.explorer;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.ICompileSettingsProvider;
import synetia.services.api.IContentTypeRegistry;
import synetia.services.api.ITextAttributeService;
import synetia.ui.api.ICompileResultService;
import synetia.ui.api.WorkspaceUtil;
import synetia.ui.compile.CompileResult;
import synetia.ui.debug.Option;
import synetia.ui.explorer.filter.FilterManager;
import synetia.ui.explorer.filter.FilterMatcher;
import synetia.ui.handler.WindowCloseHandler;
import synetia.ui.network.NetworkPreferencesObserver;
import synetia.ui.util.RefreshWorkbench;
import synetia.ui.util.VersionChecker;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledToolItem;
import org.eclipse.e4.ui.services.EContextService;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.osgi.service.event.Event;
import org.osgi.service.prefs.BackingStoreException;

public class RemoteExplorer {

    private static final String SYNETIA_NOTIFICATIONS_POSITION = "synetia.notifications.position";

    private static final String SYNETIA_UI_GENERAL_VERSIONCHECK = "synetia.ui.general.versioncheck";
    private static final String SYNETIA_REMOTEEXPLORER_QSYS = "synetia-remoteexplorer-qsys";
    private static final String SYNETIA_REMOTEEXPLORER_IFS = "synetia-remoteexplorer-ifs";
    private static final String SEP = "/"; //$NON-NLS-1$
    private static final String SYNETIA_UI_EXPLORER_VIEWER_PARENT = "synetia.ui.explorer.viewer.parent";
    private static final String SYNETIA_UI_SOURCE_ID = "synetia.ui.source.id";
    private static final String PROP_REVEAL = "reveal";

    private static final String BINDING_CTX_EXPLORER = "synetia.ui.bindingcontext.explorer";
    private static final String BINDING_CTX_IFS = "synetia.ui.bindingcontext.explorer.ifs";
    public static final String PART_ID = "synetia.ui.explorer";
    private static final String POPUPMENU_QSYS_ID = "synetia.ui.menu.popup.explorer";
    private static final String TOGGLE_ID = "synetia.ui.handledtoolitem.uiremoteexplorerfstoggle";

    /**
     * Path segment counts for a library, an object and a member path; they are public so code
     * outside this class can compare them with split path lengths.
     */
    public final static int LIBRARY_SEGMENT_COUNT = 4;
    public final static int OBJECT_SEGMENT_COUNT = 5;
    public final static int MEMBER_SEGMENT_COUNT = 6;

    Debug debug = Debug.getInstance();

    @Inject
    private MApplication application;
    @Inject
    private IEclipseContext context;
    @Inject
    private ECommandService commandService;
    @Inject
    private EHandlerService handlerService;
    @Inject
    private IConnectionManager connectionManager;
    @Inject
    private IWorkspace workspace;
    @Inject
    private IWorkspaceStore workspaceStore;
    @Inject
    private IEventBroker fEventBroker;
    @Inject
    EHelpService fHelpService;
    @Inject
    private FilterManager fFilterManager;
    @Inject
    private IContentTypeRegistry contentTypeRegistry;
    @Inject
    @Preference(nodePath = "synetia.application")
    private IEclipsePreferences applicationPreferences;
    @Inject
    @Preference(nodePath = "synetia.application/contenttypes") // $NON-NLS-1$
    private IEclipsePreferences contentTypePreferences;
    @Inject
    private ITextAttributeService textAttributeService;
    @Inject
    @Preference(nodePath = "synetia.application/appearance") // $NON-NLS-1$
    private IEclipsePreferences appearancePreferences;
    @Inject
    private ICompileSettingsProvider compileSettingsProvider;
    @Inject
    private ICompileResultService fCompileResultService;
    @Inject
    @Preference(nodePath = "synetia.application/compilers")
    private IEclipsePreferences compileSettingsPreferences;
    @Inject
    @Preference(nodePath = "synetia.application/explorer")
    private IEclipsePreferences uiPreferences;
    @Inject
    private EContextService contextService;
    @Inject
    private IStylingEngine engine;
    @Inject
    private ESelectionService selectionService;

    /**
     * The part's composite; its StackLayout holds the no-connection panel and both viewer
     * controls, and only mainLayout.topControl is visible.
     */
    private Composite parent;
    private TreeViewer qsysViewer;
    private TreeViewer ifsViewer;
    private LabelProvider labelProvider;
    private RemoteExplorerContentProvider contentProvider;
    private StackLayout mainLayout;
    private Composite noConnectionPanel;
    /**
     * Rebuilt by filtersChanged and applied to both viewers by updateViewerFilters, so the array
     * must be rebuilt first whenever the showing view changes.
     */
    private ViewerFilter[] filterViewers = null;
    /**
     * Starts as true and is overwritten in postConstruct from the saved preference; every switch
     * method and buildViewerFilter read it.
     */
    private boolean qsysViewerShowing = true;

    /**
     * Creation time in milliseconds, placed under SYNETIA_UI_SOURCE_ID in the contexts of the
     * providers and viewers and returned by getSourceId, so each explorer instance carries its own
     * value.
     */
    final private Long sourceId = System.currentTimeMillis();

    private PropertyChangeListener fCompileResultListener;

    @PostConstruct
    public void postConstruct(Composite parent, EMenuService menuService, ESelectionService selectionService, MPart part) {
        // Static workspace, store and context are set before any provider or viewer below is
        // created.
        WorkspaceUtil.setWorkspace(workspace);
        WorkspaceUtil.setWorkspaceStore(workspaceStore);
        WorkspaceUtil.setEclipseContext(context);

        workspaceStore.setWorkspace(workspace);
        this.parent = parent;

        // context shared by the content and label providers
        IEclipseContext additionalContext = EclipseContextFactory.create();
        // Both providers get this same child context, so they see the same source id alongside the
        // part context.
        additionalContext.set(SYNETIA_UI_SOURCE_ID, sourceId);

        // Contributions
        contentProvider = ContextInjectionFactory.make(RemoteExplorerContentProvider.class, context, additionalContext);
        labelProvider = ContextInjectionFactory.make(RemoteExplorerLabelProvider.class, context, additionalContext);

        mainLayout = new StackLayout();
        // Each composite built below becomes a child of parent and thus a stack layer; nothing is
        // visible until showComponents sets topControl.
        parent.setLayout(mainLayout);

        // Built while qsysViewerShowing still holds its default of true; showComponents later
        // calls filtersChanged, which rebuilds the filter for the saved view once a connection
        // exists.
        filterViewers = buildViewerFilter();

        // Components
        buildNoConnectionLabel(parent);
        buildQsysViewer(parent);
        ifsViewer = buildIfsViewer(parent);
        updateViewerFilters();

        // CSS ids let the styling engine tell the two tree controls apart.
        engine.setId(qsysViewer.getControl(), SYNETIA_REMOTEEXPLORER_QSYS);
        engine.setId(ifsViewer.getControl(), SYNETIA_REMOTEEXPLORER_IFS);

        // Menus
        menuService.registerContextMenu(qsysViewer.getControl(), POPUPMENU_QSYS_ID);

        // Version checks, preference hookups, the compile result listener, the window close
        // handler and notification placement are all set up here, before the saved view is read.
        doUnrelatedWork();

        updateViewerFilters();
        String savedViewer = uiPreferences.get("synetia.ui.explorer.viewer.showing", "qsys");
        // Any stored value other than "qsys", including "ifs", makes the stream-file tree the one
        // to show.
        qsysViewerShowing = savedViewer.equals("qsys");

        // Help
        fHelpService.setHelp(parent, "synetia.help.MIW: Remote Explorer");

        // Must come after both viewers and the panel exist, since it picks one of them as top
        // control.
        showComponents(part);
        // Posted last, so listeners to this topic see the part with its top control already
        // chosen.
        fEventBroker.post("synetia/ui/explorer/loaded", part);
    }

    private void doUnrelatedWork() {
        new NetworkPreferencesObserver().setPreferences(applicationPreferences);
        // The check preference defaults to true when unset; only then are the version checker and
        // the workbench refresh jobs created and scheduled.
        if (applicationPreferences.getBoolean(SYNETIA_UI_GENERAL_VERSIONCHECK, true)) {
            VersionChecker versionChecker = ContextInjectionFactory.make(VersionChecker.class, context);
            versionChecker.schedule();
            RefreshWorkbench refresh = ContextInjectionFactory.make(RefreshWorkbench.class, context);
            refresh.schedule();
        }
        contentTypeRegistry.setPreferences(contentTypePreferences);
        textAttributeService.setPreferences(appearancePreferences);
        compileSettingsProvider.setPreferences(compileSettingsPreferences);
        fCompileResultService.addCompileResultListener(getCompileResultListener());

        WindowCloseHandler handler = ContextInjectionFactory.make(WindowCloseHandler.class, context);
        // The close handler is put into the context of the application's first window; this needs
        // at least one window to exist when the part is built.
        MWindow window = application.getChildren().get(0);
        window.getContext().set(IWindowCloseHandler.class, handler);

        applicationPreferences.addPreferenceChangeListener(new IEclipsePreferences.IPreferenceChangeListener() {

            // Reacts on a preference change
            @Override
            public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
                // Only the placement key is handled here; the new value must be a Placement
                // constant name for valueOf to accept it.
                if (event.getKey().equals(SYNETIA_NOTIFICATIONS_POSITION)) {
                    Notifier.Placement placement = Notifier.Placement.valueOf(event.getNewValue().toString());
                    Notifier.setPlacement(placement);
                }
            }
        });

        // Sets notification placement
        String notificationPos = applicationPreferences.get(SYNETIA_NOTIFICATIONS_POSITION, Notifier.Placement.WINDOW_BOTTOM.name());
        try {
            Notifier.Placement placement = Notifier.Placement.valueOf(notificationPos);
            Notifier.setPlacement(placement);
        }
        catch (Exception e) {
            debug.error(MessageFormat.format("Could not set notification placement. Placement: {0}", notificationPos), e);
            Notifier.setPlacement(Notifier.Placement.WINDOW_BOTTOM);
        }
    }

    private PropertyChangeListener getCompileResultListener() {
        // Created once and cached, so preDestroy removes the same listener instance that
        // doUnrelatedWork added.
        if (fCompileResultListener == null)
            fCompileResultListener = new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent pEvent) {
                    CompileResult oldValue = (CompileResult)pEvent.getOldValue();
                    CompileResult newValue = (CompileResult)pEvent.getNewValue();

                    // Refreshes the Remote Explorer if the state of errors has changed
                    if ((oldValue == null) && (newValue != null) && (newValue.hasErrors())
                    || ((oldValue != null) && (newValue != null) && (oldValue.hasErrors() != newValue.hasErrors()))) {
                        IRemoteObject remoteObject = workspaceStore.get(newValue.getSource().getConnection(),
                                                                        newValue.getSource().getPath());
                        // The store's object decides the tree: a SourceMember is refreshed in the
                        // library tree, a StreamFile in the stream-file tree, and any other object
                        // or null refreshes neither.
                        if (remoteObject instanceof SourceMember)
                            qsysViewer.refresh(remoteObject, true);

                        if (remoteObject instanceof StreamFile)
                            ifsViewer.refresh(remoteObject, true);

                    }
                    // Refreshes the Remote Explorer if removed the last compilation error
                    else if (oldValue != null) {
                        // Reached when an old result exists and either the new value is null or
                        // both results have the same error state; the old result's source locates
                        // the object to refresh.
                        IRemoteObject remoteObject = workspaceStore.get(oldValue.getSource().getConnection(),
                                                                        oldValue.getSource().getPath());
                        if (remoteObject instanceof SourceMember)
                            qsysViewer.refresh(remoteObject, true);

                        if (remoteObject instanceof StreamFile)
                            ifsViewer.refresh(remoteObject, true);
                    }
                };
            };

        return fCompileResultListener;
    }

    @PreDestroy
    public void preDestroy() {
        // A reset perspective replaces this explorer; its disposed viewers get no more compile results.
        fCompileResultService.removeCompileResultListener(getCompileResultListener());
    }

    private void showComponents(MPart pPart) {
        // With no connections the panel is shown, and the binding contexts, the saved view and the
        // filters are left unchanged.
        if (connectionManager.list().isEmpty()) {
            mainLayout.topControl = noConnectionPanel;
        }
        else {
            // Exactly one binding context is active at a time, matching the tree that becomes top
            // control.
            if (qsysViewerShowing) {
                mainLayout.topControl = qsysViewer.getControl();
                contextService.deactivateContext(BINDING_CTX_IFS);
                contextService.activateContext(BINDING_CTX_EXPLORER);
            } else {
                mainLayout.topControl = ifsViewer.getControl();
                contextService.deactivateContext(BINDING_CTX_EXPLORER);
                contextService.activateContext(BINDING_CTX_IFS);
            }

            // The view choice is saved and the filters rebuilt on each showing, so the filter
            // matches the view now on top.
            saveActiveViewer();
            filtersChanged();
        }

        // The icon and the layout request run in both cases, including when the no-connection
        // panel is shown.
        setToggleIcon(pPart);
        parent.requestLayout();
    }

    private void setToggleIcon(MPart pPart) {
        // The part's toolbar must hold an item with TOGGLE_ID; if none matches, get(0) on the
        // empty list throws.
        @SuppressWarnings("restriction")
        MHandledToolItem item = (MHandledToolItem)pPart.getToolbar().getChildren().stream()
            .filter(i -> TOGGLE_ID.equals(i.getElementId()))
            .collect(Collectors.toList())
            .get(0);

        // The toggle shows the icon of the view that is not showing, for example the stream-file
        // icon while the library tree is on top.
        if (qsysViewerShowing) {
            item.setIconURI("platform:/plugin/synetia.images/icons/ifs.png"); //$NON-NLS-1$
        } else {
            item.setIconURI("platform:/plugin/synetia.images/icons/qsys.png"); //$NON-NLS-1$
        }
    }

    @Focus
    public void onFocus(EPartService partService) {
        qsysViewer.getControl().setFocus();
    }

    @PersistState
    public void persist(MPart part) {
        saveActiveViewer();
    }

    /**
     * Stores "qsys" or "ifs" under the key that postConstruct reads; flush writes it out, and a
     * store failure is only logged, so the in-memory choice still stands.
     */
    private void saveActiveViewer() {
        String currentViewer = qsysViewerShowing ? "qsys" : "ifs";
        uiPreferences.put("synetia.ui.explorer.viewer.showing", currentViewer);

        try {
            uiPreferences.flush();
        }
        catch (BackingStoreException e) {
            debug.error("Error saving UI Remote Explorer preferences. " + e.getMessage(), e);
        }
    }

    @Inject
    @Optional
    public void notifiedViewerInputChange(@UIEventTopic("synetia/ui/explorer/input/change") Event event) {
        // The event's data becomes the new input of whichever tree is showing; it must not be
        // null, since setViewerInput calls getClass on it.
        setViewerInput(event.getProperty(IEventBroker.DATA));
    }

    @Inject
    @Optional
    public void notifiedViewerFilterChange(
        @UIEventTopic("synetia/ui/filter/changed") Event event) {
        filtersChanged();
    }

    private void filtersChanged() {
        // The array is rebuilt before it is applied, so the matcher picks up the current filter
        // manager state and the showing view.
        filterViewers = buildViewerFilter();

        updateViewerFilters();
        updateConnectionLabels();
    }

    private void updateConnectionLabels() {
        // update with no properties re-fetches each connection node's label in both trees without
        // rebuilding their children.
        for (IConnection connection : connectionManager.list()) {
            ifsViewer.update(connection, null);
            qsysViewer.update(connection, null);
        }
    }

    @Inject
    @Optional
    public void notifiedViewerInputMoveUp(
        @UIEventTopic("synetia/ui/explorer/input/up") Event event) {

        // input can be a connection manager, a connection, an object or a member
        if (isQsysViewShowing()) {
            // Library tree, one level up: a connection goes back to the manager, a library to its
            // connection, a file to its library; the manager itself and other object types leave
            // the input as it is.
            if (qsysViewer.getInput() instanceof IConnection) {
                setViewerInput(connectionManager);
            }
            else if (qsysViewer.getInput() instanceof IRemoteObject) {
                IRemoteObject object = (IRemoteObject)qsysViewer.getInput();

                if (object.getType() == IRemoteObject.Type.library) {
                    setViewerInput(object.getConnection());
                }
                else if (object.getType() == IRemoteObject.Type.file) {
                    setViewerInput(workspaceStore.getLibrary(object));
                }
            }
        }
        else {
            // Stream-file tree: a manager input has no level above it, and a connection goes back
            // to the manager.
            if (ifsViewer.getInput() instanceof IConnectionManager) {
                // nothing to do
            }
            else if (ifsViewer.getInput() instanceof IConnection) {
                setViewerInput(connectionManager);
            }
            else {
                // Any other input is cast to IRemoteObject; only stream files move up, to their
                // connection when at "/" or when the store has no parent, and otherwise to the
                // parent file.
                IRemoteObject object = (IRemoteObject)ifsViewer.getInput();
                if (object.getType() == IRemoteObject.Type.streamfile) {
                    if (SEP.equals(object.getPath())) {
                        setViewerInput(object.getConnection());
                    }
                    else if (workspaceStore.getParentFile(object) == null) {
                        setViewerInput(object.getConnection());
                    }
                    else {
                        setViewerInput(workspaceStore.getParentFile(object));
                    }
                }
            }
        }
    }

    @Inject
    @Optional
    public void notifiedShowIfsViewer(
        @UIEventTopic("synetia/ui/explorer/toplevel/ifs") Event event, MPart part) {
        if (qsysViewerShowing) doSwitchTopLevelView(part);
        if (qsysViewerShowing) doSwitchTopLevelView(part);
    }

    @Inject
    @Optional
    public void notifiedShowQsysViewer(
        @UIEventTopic("synetia/ui/explorer/toplevel/qsys") Event event, MPart part) {
        // The switch runs only while the stream-file tree is showing, so repeating this event
        // leaves the library tree on top.
        if (!qsysViewerShowing) doSwitchTopLevelView(part);
    }

    @Inject
    @Optional
    public void notifiedSwitchTopLevelView(
        @UIEventTopic("synetia/ui/explorer/toplevel/switch") Event event, MPart part) {
        doSwitchTopLevelView(part);
    }

    private void doSwitchTopLevelView(MPart part) {
        // Flipping the flag first lets showComponents pick the other control and rebuild the
        // filter for it.
        qsysViewerShowing = !qsysViewerShowing;
        showComponents(part);
        handOnSelection();
    }

    @Inject
    @Optional
    public void notifiedExpandPath(
        @UIEventTopic("synetia/ui/explorer/ifs/expand") Event event, MPart part) {
        // A missing property counts as false; parseBoolean accepts "true" in any letter case and
        // treats every other text as false.
        boolean reveal = event.containsProperty(PROP_REVEAL)?
                         Boolean.parseBoolean(event.getProperty(PROP_REVEAL).toString()) : false;

        // Only a revealing request brings the stream-file tree to the top; otherwise the showing
        // view is left as it is.
        if (reveal) showIfsViewer(part);
    }

    private void showIfsViewer(MPart pPart) {
        // Sets the flag rather than flipping it, so a call while the stream-file tree is already
        // showing keeps it showing and still hands on its selection.
        qsysViewerShowing = false;
        showComponents(pPart);
        handOnSelection();
    }

    // The shown tree's selection is handed on: the hidden tree's one would stay active, and a click
    // on an item already selected in the shown tree changes nothing.
    private void handOnSelection() {
        selectionService.setSelection((qsysViewerShowing ? qsysViewer : ifsViewer).getSelection());
    }

    public boolean isQsysViewShowing() {
        return qsysViewerShowing;
    }

    private void setViewerInput(Object input) {
        // The trace message calls getClass and toString on the input, so a null input fails here
        // before the tree is touched.
        debug.traceEntry(Option.loading, MessageFormat.format("Set new input for RemoteExplorer: {0} - {1}", input.getClass().getName(), input.toString()), input);

        TreeViewer viewer;
        // Checks which viewer is showing
        if (isQsysViewShowing()) viewer = qsysViewer;
        else                     viewer = ifsViewer;

        // Expansion and the first selected element are captured before setInput, which replaces
        // the tree's items.
        Object oldViewerInput = viewer.getInput(); // Gets the old viewer input

        Object[] expandedElements = viewer.getExpandedElements(); // Gets the expanded elements
        Object selectedObject = null;

        // Gets the current selection
        if (viewer.getSelection() != null) {
            IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
            selectedObject = selection.getFirstElement();
        }

        viewer.setInput(input); // Sets the new viewer input

        viewer.refresh();

        // Expanding the old input one level keeps it open when it is still a node of the new tree,
        // for example when moving up from a library to its connection.
        viewer.expandToLevel(oldViewerInput, 1); // Expands the old viewer input

        // Expands
        for (int i = 0; i < expandedElements.length; i++)
            viewer.expandToLevel(expandedElements[i], 1);

        // Reveals the selected object
        if (selectedObject != null)
            viewer.reveal(selectedObject);

        debug.traceExit(Option.loading, null);
    }

    @Inject
    @Optional
    public void notifiedConnection(@UIEventTopic("synetia/connection/*") Event event, MPart pPart) {
        try {
            // Every topic refreshes only the library tree; creation and deletion also rerun
            // showComponents when the count crosses between zero and one.
            if (event.getTopic().equals("synetia/connection/connected")) {
                qsysViewer.refresh();
            }
            else if (event.getTopic().equals("synetia/connection/changed")) {
                qsysViewer.refresh();
            }
            else if (event.getTopic().equals("synetia/connection/created")) {
                // A count of one right after a creation means the first connection exists, so the
                // panel gives way to a tree.
                if (connectionManager.list().size() == 1)
                    showComponents(pPart);
                qsysViewer.refresh();
            }
            else if (event.getTopic().equals("synetia/connection/deleted")) {
                // After the last connection is deleted the no-connection panel becomes the top
                // control again.
                if (connectionManager.list().isEmpty())
                    showComponents(pPart);
                qsysViewer.refresh();
            }
            else if (event.getTopic().equals("synetia/connection/disconnected")) {
                qsysViewer.refresh();
            }
        }
        catch (SWTException e) {
            // ignore. Viewer has been killed
        }
    }

    @Inject
    @Optional
    public void notifiedFilterEnablementChanged(@UIEventTopic("synetia/ui/filter/enablement/changed") Event event) {
        // Reapplies the current filter array without rebuilding it; the matcher is expected to
        // read enablement itself when it selects.
        updateViewerFilters();
    }

    // Builds the base label
    private void buildNoConnectionLabel(Composite parent) {
        // The toolkit draws the panel in form style; its label, link and trailing label are placed
        // by a RowLayout, which wraps them across rows as width requires.
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        Form form = toolkit.createForm(parent);

        RowLayout layout = new RowLayout();
        form.getBody().setLayout(layout);

        toolkit.createLabel(form.getBody(), Messages.ui_explorer_noconns_1);
        Hyperlink link = toolkit.createHyperlink(form.getBody(), Messages.ui_explorer_noconns_2, SWT.WRAP);
        link.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                // The link runs the new-connection command through the handler service with no
                // parameters.
                ParameterizedCommand command = commandService.createCommand("synetia.ui.command.newConnection", null);
                handlerService.executeHandler(command);
            }
        });
        toolkit.createLabel(form.getBody(), Messages.ui_explorer_noconns_3, SWT.WRAP);

        // The form is the stack layer that showComponents makes visible when the connection list
        // is empty.
        noConnectionPanel = form;

    }

    // Builds the Qsys viewer
    private void buildQsysViewer(Composite parent) {
        // The child context passes the stack composite and source id into the injected viewer,
        // which is expected to create its tree control under that composite.
        IEclipseContext additionalContext = EclipseContextFactory.create();
        additionalContext.set(SYNETIA_UI_EXPLORER_VIEWER_PARENT, parent);
        additionalContext.set(SYNETIA_UI_SOURCE_ID, sourceId);

        qsysViewer = ContextInjectionFactory.make(QsysViewer.class, context, additionalContext);
        // The library tree shares the content provider and label provider made in postConstruct.
        qsysViewer.setContentProvider(contentProvider);
        qsysViewer.setLabelProvider(labelProvider);
        // Hash lookup lets refresh and update calls that pass one element find its tree item
        // directly.
        qsysViewer.setUseHashlookup(true);

        // Both trees start at the connection manager, so the top level shows the connections.
        qsysViewer.setInput(connectionManager);
    }

    // Builds the IFS viewer
    private TreeViewer buildIfsViewer(Composite parent) {
        IEclipseContext additionalContext = EclipseContextFactory.create();
        additionalContext.set(SYNETIA_UI_EXPLORER_VIEWER_PARENT, parent);
        additionalContext.set(SYNETIA_UI_SOURCE_ID, sourceId);

        TreeViewer viewer = ContextInjectionFactory.make(IfsViewer.class, context, additionalContext);

        // The stream-file tree gets its own content provider but shares the label provider with
        // the library tree.
        viewer.setContentProvider(ContextInjectionFactory.make(IfsContentProvider.class, context, additionalContext));

        viewer.setLabelProvider(labelProvider);
        viewer.setUseHashlookup(true);
        viewer.setInput(connectionManager);
        return viewer;
    }

    // Applies the viewer filters, keeping the expansion and selection of the Qsys viewer
    private void updateViewerFilters() {
        // Only the library tree's expansion and selection are captured and restored; the
        // stream-file tree just gets the new filters.
        Object[] expandedElements = qsysViewer.getExpandedElements(); // Gets the expanded elements
        Object selectedObject = null;

        // Gets the current selection
        if (qsysViewer.getSelection() != null) {
            IStructuredSelection selection = (IStructuredSelection)qsysViewer.getSelection();
            selectedObject = selection.getFirstElement();
        }

        // Sets the viewer filters
        qsysViewer.setFilters(filterViewers);
        ifsViewer.setFilters(filterViewers);

        // Expands
        for (int i = 0; i < expandedElements.length; i++)
            qsysViewer.expandToLevel(expandedElements[i], 1);

        // Reveals the selected object
        if (selectedObject != null)
            qsysViewer.reveal(selectedObject);
    }

    private ViewerFilter[] buildViewerFilter() {
        List<ViewerFilter> viewFilters = new LinkedList<>();

        // The matcher's flag is true when the stream-file tree is showing, so a filter built
        // before a view switch must be rebuilt after it, as showComponents does.
        final FilterMatcher m = new FilterMatcher(fFilterManager, qsysViewerShowing ? false : true);
        viewFilters.add(new ViewerFilter() {
            @Override
            public boolean select(Viewer pViewer,
                Object pParentElement, Object pElement) {
                return m.select(pElement);
            }
        });

        // The array holds this single filter, which every element of either tree passes through.
        return viewFilters.toArray(new ViewerFilter[0]);
    }

    public Long getSourceId() {
        return sourceId;
    }

    /**
     * Returns the library tree's input only, whichever tree is showing.
     */
    Object getViewerInput() {
        return qsysViewer.getInput();
    }

    /**
     * Refreshes only the library tree.
     */
    public void viewerRefresh() {
        qsysViewer.refresh();
    }
}
