/*
 * Shows remote search results as a tree in an Eclipse 4 part, using a stack layout to switch
 * between the tree, a "no results" panel whose hyperlink runs the search command, and a "no open
 * connection" panel. The content provider builds the tree from the IFS paths of the displayed
 * SearchResult, as library, file, member and matches, or as directory, stream file and matches
 * when the query searched directories. Broker topics drive show, remove, expand and collapse and
 * react to connections going up or down, while SearchResultService keeps the list of results. Next
 * and previous match navigation walks the SWT TreeItems directly and expands items along the way.
 * The node-level tree queries read viewer.getInput(), so the input must be set before the
 * providers run.
 */
package synetia.ui.search;

import com.ibm.as400.access.QSYSObjectPathName;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.IWorkspaceStore;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;
import synetia.ui.search.SearchResultNode.NodeType;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.osgi.service.event.Event;

/**
 * E4 injects the fields before postConstruct runs, so every service below is available to it.
 */
public class SearchResultPart {

  public static final String PART_ID = "synetia.ui.search.part.result";
  /**
   * Command run by the hyperlink on the no-results panel.
   */
  private static final String SEARCH_COMMAND_ID = "synetia.ui.search.remote";
  /**
   * Command run on a double-click of a non-empty selection.
   */
  private static final String GOTO_COMMAND_ID = "synetia.ui.search.goto";
  /**
   * Context menu registered on the tree control in postConstruct.
   */
  private static final String POPUP_MENU_ID = "synetia.ui.search.popupmenu";

  @Inject
  private ECommandService commandService;
  @Inject
  private EHandlerService handlerService;
  @Inject
  private IResourcePool imagePool;
  @Inject
  private SearchResultService searchResultService;
  @Inject
  private IConnectionManager connectionManager;
  @Inject
  private IObjectPropertiesStore propertiesStore;
  @Inject
  private IWorkspaceStore workspaceStore;

  @Inject
  private EHelpService fHelpService;

  /**
   * Stack layout on parent; showComponents is the only place that sets its topControl, which picks
   * the one panel that is visible.
   */
  private StackLayout mainLayout;
  private Composite parent;

  /**
   * Obtained from fViewerPanel. Its input is the SearchResult on display, or null when none is
   * shown, and that null check decides which panel showComponents puts on top.
   */
  private TreeViewer viewer;
  private Composite noSearchResultsPanel;
  private Composite noOpenConnection;
  private SearchResultWidget fViewerPanel;

  /**
   * Order matters: all three panels and the viewer must exist before showComponents and the menu
   * registration touch them, and showLastSearchResult runs last so it can replace the empty panel
   * with a stored result.
   */
  @PostConstruct
  public void postConstruct(Composite parent, EMenuService menuService, ESelectionService selectionService, MPart part, IEclipseContext pContext) {
    this.parent = parent;

    mainLayout = new StackLayout();
    parent.setLayout(mainLayout);

    noSearchResultsPanel = buildNoSearchResultLabel(parent);
    noOpenConnection = buildNoOpenConnectionLabel(parent);
    // Besides returning the panel, this assigns the viewer field that the next lines use.
    fViewerPanel = buildTreeViewer(parent, selectionService, pContext);

    // The input is still null here, so one of the two label panels is shown until a result is set.
    showComponents();
    menuService.registerContextMenu(viewer.getControl(), POPUP_MENU_ID);
    fHelpService.setHelp(parent, "synetia.help.MIW: Remote Search Result");
    setMenuEnabled(false);
    // If the service still holds results when the part is created, one of them is displayed at
    // once.
    showLastSearchResult();
  }

  /**
   * The widget is built through ContextInjectionFactory so that it receives injection from the
   * part's context. The providers and listeners are then attached to its viewer.
   */
  private SearchResultWidget buildTreeViewer(Composite parent, final ESelectionService selectionService, IEclipseContext pContext) {
    SearchResultWidget result = ContextInjectionFactory.make(SearchResultWidget.class, pContext);
    viewer = result.getViewer();

    // JFace then maps elements to items through a hash table, so the elements' equals and hashCode
    // decide which item an element belongs to.
    viewer.setUseHashlookup(true);
    viewer.setLabelProvider(new ViewerLabelProvider(imagePool));
    viewer.setContentProvider(new SearchResultContentProvider());
    // Forwards every selection change so that command handlers and other parts can read the tree
    // selection through ESelectionService.
    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        selectionService.setSelection(event.getSelection());
      }
    });
    viewer.addDoubleClickListener(new IDoubleClickListener() {
      @Override
      public void doubleClick(final DoubleClickEvent event) {
        if (event.getSelection() == null) {
          return;
        }
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        if (selection.isEmpty()) {
          return;
        }

        // No parameters are passed, so the handler can only take its target from the context,
        // where the listener above has already put the selection.
        ParameterizedCommand command = commandService.createCommand(GOTO_COMMAND_ID, null);
        handlerService.executeHandler(command);
      }
    });

    return result;
  }

  /**
   * Rebuilds every item from the content provider and then collapses the tree back to the first
   * member or stream file.
   */
  public void refresh() {
    viewer.refresh();
    revealFirstSearchResult();
  }

  /**
   * Example: with no input and at least one connected connection the no-results panel is shown,
   * and with no connection connected the no-connection panel is shown. Any non-null input shows
   * the tree, whatever the connections are. The layout call is needed for the StackLayout to show
   * the new top control.
   */
  private void showComponents() {
    if (viewer.getInput() == null) {
      if (isAnyConnectionOpen()) {
        mainLayout.topControl = noSearchResultsPanel;
      } else {
        mainLayout.topControl = noOpenConnection;
      }
    } else {
      mainLayout.topControl = fViewerPanel;
    }
    parent.layout();
  }

  /**
   * Returns false when the manager lists no connections.
   */
  private boolean isAnyConnectionOpen() {
    for (IConnection connection : connectionManager.list()) {
      if (connection.isConnected()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Plain form holding one message label.
   */
  private Composite buildNoOpenConnectionLabel(Composite parent) {
    FormToolkit toolkit = new FormToolkit(parent.getDisplay());

    Form form = toolkit.createForm(parent);
    RowLayout layout = new RowLayout();
    form.getBody().setLayout(layout);

    toolkit.createLabel(form.getBody(), Messages.search_part_noopenconn);

    return form;
  }

  /**
   * A label, the hyperlink and a trailing "..." label, laid out in a row.
   */
  private Composite buildNoSearchResultLabel(Composite parent) {
    FormToolkit toolkit = new FormToolkit(parent.getDisplay());

    Form form = toolkit.createForm(parent);
    RowLayout layout = new RowLayout();
    form.getBody().setLayout(layout);

    toolkit.createLabel(form.getBody(), Messages.search_part_noresult);
    Hyperlink link = toolkit.createHyperlink(form.getBody(), Messages.search_part_noresult2, SWT.WRAP);
    link.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        ParameterizedCommand command = commandService.createCommand(SEARCH_COMMAND_ID, null);
        handlerService.executeHandler(command);
      }
    });
    toolkit.createLabel(form.getBody(), "..."); //$NON-NLS-1$
    return form;
  }

  /**
   * An empty service shows null, which clears the tree and brings a label panel to the front.
   */
  private void showLatestSearchResult() {
    if (searchResultService.isEmpty()) {
      showSearchResult((SearchResult) null);
    } else {
      showSearchResult(searchResultService.latest());
    }
  }

  /**
   * Same as showLatestSearchResult, except that it takes last() from the service instead of
   * latest().
   */
  private void showLastSearchResult() {
    if (searchResultService.isEmpty()) {
      showSearchResult((SearchResult) null);
    } else {
      showSearchResult(searchResultService.last());
    }
  }

  /**
   * A null argument clears the tree and leaves the tree title unchanged. showComponents runs last
   * so that the visible panel matches the new input.
   */
  private void showSearchResult(SearchResult searchResult) {
    viewer.setInput(searchResult);
    if (searchResult != null) {
      fViewerPanel.setText(searchResult.getLabel());
      revealFirstSearchResult();
    }
    setMenuEnabled(!searchResultService.isEmpty());
    showComponents();
  }

  /**
   * Redraw is off while the whole tree is expanded and partly collapsed again, and the finally
   * block turns it back on even if expansion throws. Example: expanded elements library L, file F,
   * member M give the paths [L], [L,F] and [L,F,M], and setExpandedTreePaths collapses every other
   * node.
   */
  private void revealFirstSearchResult() {
    try {
      viewer.getTree().setRedraw(false);

      viewer.expandAll();

      // keep only the path down to the first member or stream file expanded
      Object node = null;
      List<Object> expandedElements = new ArrayList<Object>();
      // getExpandedElements lists the expanded elements in tree order, so the elements taken
      // before the first member or stream file are its ancestors.
      for (Object item : viewer.getExpandedElements()) {
        if (node == null) {
          expandedElements.add(item);
          NodeType type = ((SearchResultNode) item).type;
          if ((type == NodeType.member) || (type == NodeType.streamFile)) {
            node = item;
            break;
          }
        }
      }

      TreePath[] paths = new TreePath[expandedElements.size()];
      for (int i = 0; i < paths.length; i++) {
        paths[i] = new TreePath(expandedElements.subList(0, i + 1).toArray());
      }
      viewer.setExpandedTreePaths(paths);
    } finally {
      viewer.getTree().setRedraw(true);
    }
  }

  @Inject
  @Optional
  public void notifiedSearchResultRemove(@UIEventTopic("synetia/ui/search/remove") Event event) {
    if (viewer.getInput() != null) {
      SearchResult current = (SearchResult) viewer.getInput();
      searchResultService.remove(current);
      showLatestSearchResult();
    }
  }

  /**
   * The input is cleared before the service is emptied, and showComponents then chooses between
   * the two label panels by connection state.
   */
  @Inject
  @Optional
  public void notifiedSearchResultRemoveAll(@UIEventTopic("synetia/ui/search/remove/all") Event event) {
    viewer.setInput(null);
    searchResultService.removeAll();
    showComponents();
  }

  /**
   * Connection topics are matched by wildcard. "connected" only rechecks which panel to show.
   * "disconnected" drops that connection's results and always clears the displayed result, even
   * one from another connection. An SWTException raised while updating widgets is swallowed here.
   */
  @Inject
  @Optional
  public void notifiedConnection(@UIEventTopic("synetia/connection/*") Event event) {
    try {
      if (event.getTopic().equals("synetia/connection/connected")) { //$NON-NLS-1$
        showComponents();
      } else if (event.getTopic().equals("synetia/connection/disconnected")) { //$NON-NLS-1$
        // The event's DATA property must be an IConnection; any other type throws a
        // ClassCastException, which is not caught.
        searchResultService.removeByConnection((IConnection) event.getProperty(IEventBroker.DATA));
        showSearchResult((SearchResult) null);
      }
    } catch (SWTException e) {
      // ignored
    }
  }

  private void setMenuEnabled(boolean enabled) {
  }

  /**
   * Ignored while no result is displayed.
   */
  @Inject
  @Optional
  public void notifiedCollapseAll(@UIEventTopic("synetia/ui/search/collapse") Event event) {
    if (viewer.getInput() != null) {
      viewer.collapseAll();
    }
  }

  /**
   * Ignored while no result is displayed.
   */
  @Inject
  @Optional
  public void notifiedExpandAll(@UIEventTopic("synetia/ui/search/expand") Event event) {
    if (viewer.getInput() != null) {
      viewer.expandAll();
    }
  }

  /**
   * The DATA property's string form is parsed as a long query id; a non-numeric value throws
   * NumberFormatException. If the service returns null for the id, the part falls back to a label
   * panel.
   */
  @Inject
  @Optional
  public void notifiedShowSearchResult(@UIEventTopic("synetia/ui/search/show") Event event) {
    String queryId = event.getProperty(IEventBroker.DATA).toString();
    SearchResult searchResult = searchResultService.getByQueryId(Long.parseLong(queryId));
    showSearchResult(searchResult);
  }

  /**
   * Null while no result is displayed.
   */
  public SearchResult getCurrentSearchResult() {
    return viewer.getInput() == null ? null : (SearchResult) viewer.getInput();
  }

  /**
   * Null while no result is displayed; otherwise the viewer's selection, which a TreeViewer
   * supplies as a tree selection.
   */
  public ITreeSelection getSelectedPath() {
    return viewer.getInput() == null ? null : (ITreeSelection) viewer.getSelection();
  }

  /**
   * An empty selection selects the first match. A non-match item selects the first match found
   * below it by following first children. A selected match moves to its next sibling, then to the
   * first match of the next member or file, and wraps to the very first match when none follows.
   * The selection is changed on the SWT Tree directly, so the viewer's selection listeners are not
   * notified. Returns the selected match, or null when none is found.
   */
  public EventFileEntryMatch selectNextMatch() {
    ISelection selection = viewer.getSelection();
    if ((selection == null) || selection.isEmpty()) {
      return selectFirstMatch();
    }

    if (!isMatchItemSelected()) {
      TreeItem selectedItem = getMatchItemOfSelection();
      if (selectedItem == null) {
        return selectFirstMatch();
      }

      viewer.getTree().deselectAll();
      viewer.getTree().select(selectedItem);
      return (EventFileEntryMatch) selectedItem.getData();
    }

    // match item is selected
    TreeItem selectedItem = getMatchItemOfSelection();
    if (selectedItem == null) {
      return selectFirstMatch();
    }
    TreeItem sibling = getNextMatchSibling(selectedItem);
    if (sibling == null) {
      return selectFirstMatch();
    }

    viewer.getTree().deselectAll();
    viewer.getTree().select(sibling);
    return (EventFileEntryMatch) sibling.getData();
  }

  /**
   * Mirrors selectNextMatch, but wraps to the last match. With a non-match selected, it steps back
   * from the first match below that item. Example: selecting member M2 moves to the last match of
   * the member before M2, and from the very first match it wraps to the last one.
   */
  public EventFileEntryMatch selectPreviousMatch() {
    ISelection selection = viewer.getSelection();
    if ((selection == null) || selection.isEmpty()) {
      return selectLastMatch();
    }

    if (!isMatchItemSelected()) {
      TreeItem selectedItem = getMatchItemOfSelection();
      if (selectedItem == null) {
        return selectLastMatch();
      }
    }

    TreeItem selectedItem = getMatchItemOfSelection();
    if (selectedItem == null) {
      return selectLastMatch();
    }
    TreeItem sibling = getPreviousMatchSibling(selectedItem);
    if (sibling == null) {
      return selectLastMatch();
    }

    viewer.getTree().deselectAll();
    viewer.getTree().select(sibling);
    return (EventFileEntryMatch) sibling.getData();
  }

  /**
   * Only the last item of the SWT selection is considered, whatever the number of selected items.
   */
  private boolean isMatchItemSelected() {
    TreeItem[] selection = viewer.getTree().getSelection();
    if ((selection == null) || (selection.length == 0)) {
      return false;
    }

    TreeItem lastSelectedItem = selection[selection.length - 1];
    Object element = lastSelectedItem.getData();
    return (element instanceof EventFileEntryMatch);
  }

  /**
   * A match item is returned as it is. Otherwise each first child is followed down, and each item
   * on the way is expanded so the match found is visible. Returns null when the chain ends before
   * a match is reached.
   */
  private TreeItem getMatchItemOfSelection() {
    TreeItem[] selection = viewer.getTree().getSelection();
    if ((selection == null) || (selection.length == 0)) {
      return null;
    }

    TreeItem lastSelectedItem = selection[selection.length - 1];
    Object element = lastSelectedItem.getData();
    if (element instanceof EventFileEntryMatch) {
      return lastSelectedItem;
    }

    lastSelectedItem.setExpanded(true);
    TreeItem[] children = lastSelectedItem.getItems();
    while (children.length > 0) {
      TreeItem item = children[0];
      if (item.getData() instanceof EventFileEntryMatch) {
        return item;
      }
      item.setExpanded(true);
      children = item.getItems();
    }

    return null;
  }

  /**
   * The item must have a parent item, as every match does. The next item under the same parent is
   * returned; past the end, the search moves into the following member or file.
   */
  private TreeItem getNextMatchSibling(TreeItem treeItem) {
    TreeItem parent = treeItem.getParentItem();
    TreeItem[] items = parent.getItems();
    int currentItemIndex = getTreeItemIndex(items, treeItem);
    if (currentItemIndex + 1 == items.length) {
      // there are no other siblings, try in other remote nodes
      TreeItem[] remoteSibling = getNextMatchRemoteSiblings(treeItem);
      if ((remoteSibling == null) || (remoteSibling.length == 0)) {
        return null;
      }
      return remoteSibling[0];
    }
    return items[currentItemIndex + 1];
  }

  /**
   * Mirror of getNextMatchSibling: it returns the previous item under the same parent or, at index
   * 0, the last item of the preceding member or file.
   */
  private TreeItem getPreviousMatchSibling(TreeItem treeItem) {
    TreeItem parent = treeItem.getParentItem();
    TreeItem[] items = parent.getItems();
    int currentItemIndex = getTreeItemIndex(items, treeItem);
    if (currentItemIndex == 0) {
      // there are no other siblings, try in other remote nodes
      TreeItem[] remoteSibling = getPreviousMatchRemoteSiblings(treeItem);
      if ((remoteSibling == null) || (remoteSibling.length == 0)) {
        return null;
      }

      return remoteSibling[remoteSibling.length - 1];
    }
    return items[currentItemIndex - 1];
  }

  /**
   * Walks up through the match's parent (member), grandparent (file) and great-grandparent
   * (library). Returns the match items of the next member in the same file or, after the file's
   * last member, of the first member of the next file. Returns null after the last file of the
   * library, so navigation never crosses into another library. The next file must have at least
   * one member item.
   */
  private TreeItem[] getNextMatchRemoteSiblings(TreeItem matchTreeItem) {
    TreeItem memberTreeItem = matchTreeItem.getParentItem();
    TreeItem fileTreeItem = memberTreeItem.getParentItem();
    TreeItem[] memberTreeItems = fileTreeItem.getItems();
    int index = getTreeItemIndex(memberTreeItems, memberTreeItem);
    if (index == memberTreeItems.length - 1) {
      TreeItem libraryTreeItem = fileTreeItem.getParentItem();
      TreeItem[] fileTreeItems = libraryTreeItem.getItems();
      index = getTreeItemIndex(fileTreeItems, fileTreeItem);
      if (index == fileTreeItems.length - 1) {
        return null;
      }
      fileTreeItems[index + 1].setExpanded(true);
      TreeItem[] newMemberItems = fileTreeItems[index + 1].getItems();
      return newMemberItems[0].getItems();
    }
    memberTreeItems[index + 1].setExpanded(true);
    return memberTreeItems[index + 1].getItems();
  }

  /**
   * Mirror of getNextMatchRemoteSiblings: it returns the previous member in the file, or the last
   * member of the previous file, and null before the first file of the library.
   */
  private TreeItem[] getPreviousMatchRemoteSiblings(TreeItem matchTreeItem) {
    TreeItem memberTreeItem = matchTreeItem.getParentItem();
    TreeItem fileTreeItem = memberTreeItem.getParentItem();
    TreeItem[] memberTreeItems = fileTreeItem.getItems();
    int index = getTreeItemIndex(memberTreeItems, memberTreeItem);
    if (index == 0) {
      TreeItem libraryTreeItem = fileTreeItem.getParentItem();
      TreeItem[] fileTreeItems = libraryTreeItem.getItems();
      index = getTreeItemIndex(fileTreeItems, fileTreeItem);
      if (index == 0) {
        return null;
      }
      fileTreeItems[index - 1].setExpanded(true);
      TreeItem[] newMemberItems = fileTreeItems[index - 1].getItems();
      return newMemberItems[newMemberItems.length - 1].getItems();
    }
    memberTreeItems[index - 1].setExpanded(true);
    return memberTreeItems[index - 1].getItems();
  }

  /**
   * Compares by identity; returns -1 when the item is not in the array.
   */
  private int getTreeItemIndex(TreeItem[] items, TreeItem searchedItem) {
    int index = -1;
    for (int i = 0; i < items.length; i++) {
      if (items[i] == searchedItem) {
        index = i;
        break;
      }
    }
    return index;
  }

  /**
   * Goes down the first top item, its first file, that file's first member and that member's first
   * match, expanding each level. Returns null as soon as a level has no items.
   */
  private EventFileEntryMatch selectFirstMatch() {
    TreeItem[] treeItems = viewer.getTree().getItems();
    if (treeItems.length == 0) {
      return null;
    }
    TreeItem topItem = treeItems[0];
    if (!topItem.getExpanded()) {
      topItem.setExpanded(true);
    }

    TreeItem[] fileNodes = topItem.getItems();
    if (fileNodes.length > 0) {
      fileNodes[0].setExpanded(true);

      TreeItem[] memberNodes = fileNodes[0].getItems();
      if (memberNodes.length > 0) {
        memberNodes[0].setExpanded(true);

        TreeItem[] matchNodes = memberNodes[0].getItems();
        if (matchNodes.length > 0) {
          viewer.getTree().deselectAll();
          viewer.getTree().select(matchNodes[0]);

          return (EventFileEntryMatch) matchNodes[0].getData();
        }
      }
    }

    return null;
  }

  /**
   * Like selectFirstMatch, but takes the last item at every level.
   */
  private EventFileEntryMatch selectLastMatch() {
    TreeItem[] treeItems = viewer.getTree().getItems();
    if (treeItems.length == 0) {
      return null;
    }
    TreeItem topItem = treeItems[treeItems.length - 1];
    if (!topItem.getExpanded()) {
      topItem.setExpanded(true);
    }

    TreeItem[] fileNodes = topItem.getItems();
    if (fileNodes.length > 0) {
      fileNodes[fileNodes.length - 1].setExpanded(true);

      TreeItem[] memberNodes = fileNodes[fileNodes.length - 1].getItems();
      if (memberNodes.length > 0) {
        memberNodes[memberNodes.length - 1].setExpanded(true);

        TreeItem[] matchNodes = memberNodes[memberNodes.length - 1].getItems();
        if (matchNodes.length > 0) {
          viewer.getTree().deselectAll();
          viewer.getTree().select(matchNodes[matchNodes.length - 1]);

          return (EventFileEntryMatch) matchNodes[matchNodes.length - 1].getData();
        }
      }
    }

    return null;
  }

  /**
   * The query's directory flag decides whether the top level lists directories or libraries.
   */
  private List<SearchResultNode> getDistinctLocations(SearchResult searchResult) {
    if (searchResult.getQuery().isSearchDirectory()) {
      return getDistinctDirectories(searchResult);
    } else {
      return getDistinctLibraries(searchResult);
    }
  }

  /**
   * Gives one node per library name, in the order of first appearance, and keeps the first
   * matching path as the node's ifsPath for later lookups. Example: /QSYS.LIB/A.LIB/F.FILE/M1.MBR
   * and /QSYS.LIB/A.LIB/F.FILE/M2.MBR give a single node named A. A path that QSYSObjectPathName
   * cannot parse makes its constructor throw.
   */
  private List<SearchResultNode> getDistinctLibraries(SearchResult searchResult) {
    List<SearchResultNode> nodes = new LinkedList<SearchResultNode>();
    Set<String> libraryNames = new HashSet<String>();
    for (String ifsPath : searchResult.getIfsPaths()) {
      String libraryName = new QSYSObjectPathName(ifsPath).getLibraryName();
      if (!libraryNames.contains(libraryName)) {
        SearchResultNode n = new SearchResultNode();
        n.type = NodeType.library;
        n.ifsPath = ifsPath;
        n.name = libraryName;
        nodes.add(n);
        libraryNames.add(libraryName);
      }
    }

    return nodes;
  }

  /**
   * Gives one node per parent directory string. Example: /home/u/src/a.txt gives a node named
   * /home/u/src, which getDistinctStreamFiles later compares with each path's parent.
   */
  private List<SearchResultNode> getDistinctDirectories(SearchResult searchResult) {
    List<SearchResultNode> nodes = new LinkedList<SearchResultNode>();
    Set<String> directories = new HashSet<String>();
    for (String ifsPath : searchResult.getIfsPaths()) {
      String dir = Path.fromOSString(ifsPath).removeLastSegments(1).toString();
      if (!directories.contains(dir)) {
        SearchResultNode n = new SearchResultNode();
        n.type = NodeType.dir;
        n.ifsPath = ifsPath;
        n.name = dir;
        nodes.add(n);
        directories.add(dir);
      }
    }

    return nodes;
  }

  /**
   * Keeps the paths in the node's library and gives one node per object name. Each node keeps the
   * first member path it met, which getDistinctMembers parses again for the library.
   */
  private SearchResultNode[] getDistinctFiles(SearchResult searchResult, SearchResultNode library) {
    List<SearchResultNode> nodes = new LinkedList<SearchResultNode>();
    Set<String> names = new HashSet<String>();
    for (String ifsPath : searchResult.getIfsPaths()) {
      QSYSObjectPathName path = new QSYSObjectPathName(ifsPath);
      if (path.getLibraryName().equals(library.name)) {
        if (!names.contains(path.getObjectName())) {
          SearchResultNode n = new SearchResultNode();
          n.ifsPath = ifsPath;
          n.name = path.getObjectName();
          n.type = NodeType.file;
          nodes.add(n);
          names.add(path.getObjectName());
        }
      }
    }

    return nodes.toArray(new SearchResultNode[nodes.size()]);
  }

  /**
   * Adds a node for each path whose parent string equals the directory node's name, named by the
   * path's last segment.
   */
  private SearchResultNode[] getDistinctStreamFiles(SearchResult searchResult, SearchResultNode directory) {
    List<SearchResultNode> nodes = new LinkedList<SearchResultNode>();
    Set<String> names = new HashSet<String>();
    for (String ifsPath : searchResult.getIfsPaths()) {
      IPath path = new Path(ifsPath);
      if (path.removeLastSegments(1).toString().equals(directory.name)) {
        if (!names.contains(path.toString())) {
          SearchResultNode n = new SearchResultNode();
          n.ifsPath = ifsPath;
          n.name = path.lastSegment();
          n.type = NodeType.streamFile;
          nodes.add(n);
          names.add(path.lastSegment());
        }
      }
    }

    return nodes.toArray(new SearchResultNode[nodes.size()]);
  }

  /**
   * Takes the library from the file node's ifsPath and the file name from its name, then gives one
   * member node per member name. Each new node triggers a workspace and property lookup for its
   * description.
   */
  private SearchResultNode[] getDistinctMembers(SearchResult searchResult, SearchResultNode file) {
    QSYSObjectPathName parentPath = new QSYSObjectPathName(file.ifsPath);
    String parentLibraryName = parentPath.getLibraryName();
    String parentFileName = file.name;

    List<SearchResultNode> nodes = new LinkedList<SearchResultNode>();
    Set<String> names = new HashSet<String>();
    for (String ifsPath : searchResult.getIfsPaths()) {
      QSYSObjectPathName path = new QSYSObjectPathName(ifsPath);
      if (path.getLibraryName().equals(parentLibraryName)) {
        if (path.getObjectName().equals(parentFileName)) {
          if (!names.contains(path.getMemberName())) {
            SearchResultNode n = new SearchResultNode();
            n.ifsPath = ifsPath;
            n.name = path.getMemberName();
            n.description = getMemberDescription(ifsPath);
            n.type = NodeType.member;
            nodes.add(n);
            names.add(path.getMemberName());
          }
        }
      }
    }

    return nodes.toArray(new SearchResultNode[nodes.size()]);
  }

  /**
   * Looks the member up in the workspace store under the displayed result's connection. Returns
   * null when the object, its property map or the text description is missing; otherwise the
   * description's string form.
   */
  private String getMemberDescription(String ifsPath) {
    SearchResult searchResult = (SearchResult) viewer.getInput();
    IRemoteObject member = workspaceStore.get(searchResult.getConnection(), ifsPath);
    if (member != null) {
      Map<ObjectProperty, Object> properties = propertiesStore.get(member);
      if (properties != null) {
        Object description = properties.get(ObjectProperty.textdescription);
        return description != null ? description.toString() : null;
      }
    }

    return null;
  }

  /**
   * Nothing is cached: each call recomputes the nodes from the result's paths, so hasChildren on a
   * file node builds every member node, description lookups included.
   */
  class SearchResultContentProvider implements ITreeContentProvider {

    @Override
    public void dispose() {
      // nothing to do
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      // nothing to do
    }

    /**
     * The viewer input is a SearchResult, so the top level comes from getDistinctLocations.
     */
    @Override
    public Object[] getElements(Object parent) {
      // SearchResult
      return getChildren(parent);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
      if (parentElement instanceof SearchResult) {
        return getDistinctLocations((SearchResult) parentElement).toArray();
      }
      else if (parentElement instanceof SearchResultNode) {
        SearchResultNode node = (SearchResultNode) parentElement;
        switch (node.type) {
        case library:
          // Node children are computed from the viewer's current input and not from the node, so a
          // node only makes sense for the result on display.
          return getDistinctFiles((SearchResult) viewer.getInput(), node);
        case dir:
          return getDistinctStreamFiles((SearchResult) viewer.getInput(), node);
        case file:
          return getDistinctMembers((SearchResult) viewer.getInput(), node);
        case streamFile: {
          SearchResult searchResult = (SearchResult) viewer.getInput();
          return searchResult.getMatches(node.ifsPath);
        }
        case member: {
          SearchResult searchResult = (SearchResult) viewer.getInput();
          return searchResult.getMatches(node.ifsPath);
        }
        }
      }
      return new Object[0];
    }

    /**
     * Parents are not tracked, so viewer operations that need getParent to find an element whose
     * item does not exist yet cannot locate it.
     */
    @Override
    public Object getParent(Object element) {
      return null;
    }

    @Override
    public boolean hasChildren(Object element) {
      if (getChildren(element).length > 0) {
        return true;
      } else {
        return false;
      }
    }

  }

  /**
   * Builds each cell's text and image together with style ranges for the owner-drawn rendering.
   */
  class ViewerLabelProvider extends StyledCellLabelProvider {

    private final IResourcePool imagePool;

    public ViewerLabelProvider(final IResourcePool imagePool) {
      this.imagePool = imagePool;
    }

    @Override
    public void update(ViewerCell cell) {
      StringBuilder text = new StringBuilder();
      List<StyleRange> styleRanges = new LinkedList<StyleRange>();

      Object element = cell.getElement();
      if (element instanceof SearchResultNode) {
        SearchResultNode node = (SearchResultNode) element;
        // Member nodes get a bold suffix: a space plus the formatted match count for the member's
        // path. Example: for a node text five characters long the range starts at 5 and covers the
        // whole suffix.
        if (node.type != NodeType.member) {
          text.append(element.toString());
        } else {
          text.append(element.toString());
          String styledText = " " + String.format(Messages.search_part_matches, ((SearchResult) viewer.getInput()).getMatchCount(node.ifsPath)); //$NON-NLS-1$
          StyleRange range = new StyleRange();
          range.start = text.length();
          range.length = styledText.length();
          range.fontStyle = SWT.BOLD;
          styleRanges.add(range);
          text.append(styledText);
        }
      } else if (element instanceof Match) {
        text.append(element.toString());
        SearchResult searchResult = (SearchResult) viewer.getInput();
        String searchString = searchResult.getQuery().getSearchString();
        Match match = (Match) element;
        StyleRange range = new StyleRange();
        range.start = match.getOffset() - 1;
        range.length = searchString.length();
        range.foreground = parent.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
        range.background = parent.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
        styleRanges.add(range);
      } else {
        text.append(element.toString());
      }
      cell.setImage(getImage(element));
      cell.setText(text.toString());
      cell.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
      // Called after the cell is set up, as StyledCellLabelProvider expects, so the painting uses
      // the new text and ranges.
      super.update(cell);
    }

    /**
     * Library, file and member nodes and matches get their own images; directory and stream-file
     * nodes and any other element get the default image.
     */
    public Image getImage(Object obj) {
      if (obj instanceof SearchResultNode) {
        SearchResultNode node = (SearchResultNode) obj;
        if (node.type == NodeType.library) {
          return imagePool.getImageUnchecked("IMAGE_LIBRARY");
        } else if (node.type == NodeType.file) {
          return imagePool.getImageUnchecked("IMAGE_FILE_SOURCE");
        } else if (node.type == NodeType.member) {
          return imagePool.getImageUnchecked("IMAGE_FILE_MEMBER");
        }
      } else if (obj instanceof Match) {
        return imagePool.getImageUnchecked("IMAGE_SEARCH_OBJECT");
      }
      return imagePool.getImageUnchecked("IMAGE_DEFAULT");
    }

  }

  /**
   * Orders two matches by line number and any other pair by their string forms.
   */
  class TreeSorter extends ViewerSorter {

    public int compare(Viewer viewer, Object e1, Object e2) {
      if ((e1 instanceof EventFileEntryMatch) && (e2 instanceof EventFileEntryMatch)) {
        Integer e1Line = ((EventFileEntryMatch) e1).getLine();
        Integer e2Line = ((EventFileEntryMatch) e2).getLine();
        return e1Line.compareTo(e2Line);
      } else {
        return e1.toString().compareTo(e2.toString());
      }
    }
  }

}
