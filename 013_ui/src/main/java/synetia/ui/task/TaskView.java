/*
 * Lists the tasks of the editor that was last activated or brought to top, sorted by line, and
 * swaps to a no-tasks label when there are none. Parts are asked for a Tasklist through IAdaptable
 * rather than by type, and the content provider's inputChanged decides which StackLayout child is
 * on top. Editor reconcile events are relayed to a private topic. Its handler refills the view
 * from the editor whose input URI matches the one recorded at the last activation. Column widths
 * are read from the part's persisted state in the constructor, tracked on resize and written back
 * when state is persisted.
 */
package synetia.ui.task;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collection;
import java.util.Map;

import synetia.common.model.Task;
import synetia.common.model.Tasklist;
import synetia.i18n.Messages;
import synetia.ui.api.IRemoteEditor;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.event.Event;

/**
 * Shows the tasks in current selected file.
 */
public class TaskView {

  private static final String PREF_TABLE_COLUMN_DESCRIPTION = "tableColumnDescription";
  private static final String PREF_TABLE_COLUMN_SOURCE = "tableColumnSource";
  private static final String PREF_TABLE_COLUMN_LINE = "tableColumnLine";

  private static final String POPUPMENU_ID = "synetia.ui.menu.popup.task";
  private static final String TASKS_RECONCILED = "synetia/ui/task/reconciled";

  /**
   * Defaults used when the persisted state has no entry. After that, these fields hold the last
   * widths the user set.
   */
  private int tableColumnWidthDescription = 400;
  private int tableColumnWidthSource = 150;
  private int tableColumnWidthLine = 100;

  private StackLayout mainLayout;
  private TableViewer viewer;
  private Composite noEntriesLabel;
  private Composite parentComposite;
  /**
   * Input URI of the last activated or topped part that was an IRemoteEditor; it is null until
   * such a part has been seen.
   */
  private String latestEditorUri;

  @Inject
  private EHandlerService handlerService;

  @Inject
  private ECommandService commandService;

  /**
   * Content provider for the tasklist table viewer.
   */
  class ViewContentProvider implements IStructuredContentProvider {

    /**
     * Any input other than a Tasklist yields this empty array, so the viewer shows no rows.
     */
    private Object[] noObjects = new Object[0];

    @Override
    public Object[] getElements(Object inputElement) {
      if (inputElement instanceof Tasklist) {
        Tasklist tasklist = (Tasklist)inputElement;
        return tasklist.tasks;
      }
      return noObjects;
    }

    @Override
    public void dispose() {}

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      // A null input, a null task array or zero tasks shows the no-entries label; otherwise the
      // table goes on top. This runs on each setInput, so it decides which control the view shows.
      if (newInput == null) {
        mainLayout.topControl = noEntriesLabel;
      } else {
        Tasklist tasklist = (Tasklist)newInput;
        if (tasklist.tasks == null || tasklist.tasks.length == 0) {
          mainLayout.topControl = noEntriesLabel;
        } else {
          mainLayout.topControl = viewer.getControl();
        }
      }
      parentComposite.layout();
    }
  }

  /**
   * Label provider for tasklist table viewer.
   */
  class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {

    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    public String getColumnText(Object element, int columnIndex) {
      // Columns 0 to 2 are the description, the source and the line as decimal text. Other
      // elements or column indexes yield null.
      if (element instanceof Task) {
        Task task = (Task)element;
        switch (columnIndex) {
        case 0: return task.description;
        case 1: return task.source;
        case 2: return String.valueOf(task.line);
        }
      }
      return null;
    }
  }

  @Inject
  public TaskView(MPart part) {
    // Widths must be loaded here, before postConstruct builds the columns with them. Stored values
    // are parsed with Integer.valueOf, so a value that is not a decimal integer throws
    // NumberFormatException.
    Map<String,String> persistedState = part.getPersistedState();
    loadTableColumnWidth(persistedState);
  }

  private void loadTableColumnWidth(Map<String,String> persistedState) {
    if (persistedState.containsKey(PREF_TABLE_COLUMN_LINE)) {
      tableColumnWidthLine = Integer.valueOf(persistedState.get(PREF_TABLE_COLUMN_LINE));
    }
    if (persistedState.containsKey(PREF_TABLE_COLUMN_DESCRIPTION)) {
      tableColumnWidthDescription = Integer.valueOf(persistedState.get(PREF_TABLE_COLUMN_DESCRIPTION));
    }
    if (persistedState.containsKey(PREF_TABLE_COLUMN_SOURCE)) {
      tableColumnWidthSource = Integer.valueOf(persistedState.get(PREF_TABLE_COLUMN_SOURCE));
    }
  }

  @PostConstruct
  public void postConstruct(final Composite parent, EMenuService menuService, final ESelectionService selectionService) {
    this.parentComposite = parent;
    this.mainLayout = new StackLayout();
    parent.setLayout(mainLayout);
    // SWT.SINGLE limits the selection to one task, so the first element of the published selection
    // is the chosen task.
    viewer = new TableViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.SINGLE);
    buildTable();
    // Built before the content provider is set, because inputChanged assigns this label as the top
    // control.
    this.noEntriesLabel = buildNoEntriesLabel(parent);
    viewer.setContentProvider(new ViewContentProvider());
    viewer.setLabelProvider(new ViewLabelProvider());

    viewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(final SelectionChangedEvent event) {
        selectionService.setSelection(event.getSelection());   // Required for command handlers of this view.
      }
    });

    viewer.setComparator(new ViewerSorter() {
      @Override
      public int compare(Viewer viewer, Object e1, Object e2) {
        Task t1 = (Task)e1;
        Task t2 = (Task)e2;
        return t1.line - t2.line;
      }
    });

    viewer.addDoubleClickListener(new IDoubleClickListener() {
      @Override
      public void doubleClick(DoubleClickEvent event) {
        // The goto command gets no parameters. Its handler has to take the task from the selection
        // service, which the selection listener above keeps current.
        if (event.getSelection() == null || event.getSelection().isEmpty()) {
          return;
        }
        final String commandId = "synetia.ui.command.task.goto";
        ParameterizedCommand command = commandService.createCommand(commandId, null);

        handlerService.executeHandler(command);
      }
    });

    // Until a part supplies a task list, the view starts on the no-entries label.
    mainLayout.topControl = noEntriesLabel;

    menuService.registerContextMenu(viewer.getControl(), POPUPMENU_ID);
  }

  private void buildTable() {
    Table table = viewer.getTable();

    TableColumn col1 = new TableColumn(table, SWT.LEFT);
    col1.setText(Messages.ui_task_col_desc);
    col1.setWidth(tableColumnWidthDescription);

    TableColumn col2 = new TableColumn(table, SWT.LEFT);
    col2.setText(Messages.ui_task_col_source);
    col2.setWidth(tableColumnWidthSource);

    TableColumn col3 = new TableColumn(table, SWT.LEFT);
    col3.setText(Messages.ui_task_col_line);
    col3.setWidth(tableColumnWidthLine);

    // The widths the user sets are the ones persist stores.
    ControlListener widthListener = ControlListener.controlResizedAdapter(e -> {
      tableColumnWidthDescription = col1.getWidth();
      tableColumnWidthSource = col2.getWidth();
      tableColumnWidthLine = col3.getWidth();
    });
    // Resizing any of the three columns runs the same listener, which re-reads all three widths,
    // so persist always writes current values.
    col1.addControlListener(widthListener);
    col2.addControlListener(widthListener);
    col3.addControlListener(widthListener);

    table.setLinesVisible(true);
    table.setHeaderVisible(true);
  }

  /**
   * Builds a label that shows that Tasklist is emtpy.
   */
  private Composite buildNoEntriesLabel(Composite parent) {
    FormToolkit toolkit = new FormToolkit(parent.getDisplay());
    Form form = toolkit.createForm(parent);
    RowLayout layout = new RowLayout();
    form.getBody().setLayout(layout);
    toolkit.createLabel(form.getBody(), Messages.ui_task_notasks);
    return form;
  }

  @PersistState
  void persist(MPart part) {
    Map<String,String> persistedState = part.getPersistedState();
    // The keys match those read in loadTableColumnWidth, so the widths come back the next time the
    // view is constructed.
    persistedState.put(PREF_TABLE_COLUMN_LINE, String.valueOf(tableColumnWidthLine));
    persistedState.put(PREF_TABLE_COLUMN_DESCRIPTION, String.valueOf(tableColumnWidthDescription));
    persistedState.put(PREF_TABLE_COLUMN_SOURCE, String.valueOf(tableColumnWidthSource));
  }

  @Inject
  @Optional
  public void notifiedPartActivation(@UIEventTopic(UIEvents.UILifeCycle.ACTIVATE) Event eventStart,
                                     @Named(IServiceConstants.ACTIVE_PART) MPart part) {
    // The URI is recorded first, so later reconcile events refresh this editor. The view is then
    // filled from the part, whatever its type.
    getEditorUri(part);
    processUiLifecycleEvent(part);
  }

  @Inject
  @Optional
  public void notifiedPartBringToTop(@UIEventTopic(UIEvents.UILifeCycle.BRINGTOTOP) Event eventStart,
                                     @Named(IServiceConstants.ACTIVE_PART) MPart part) {
    getEditorUri(part);
    processUiLifecycleEvent(part);
  }

  @Inject
  @Optional
  public void notifiedAstChanged(@UIEventTopic("synetia/editor/reconciled") Event eventStart, IEventBroker eventBroker) {
    // The editors' task list adapters take the new AST from this same event, after this view: the
    // list is read on an event posted now, which is handled once the adapters have the AST.
    eventBroker.post(TASKS_RECONCILED, null);
  }

  @Inject
  @Optional
  public void notifiedTasksReconciled(@UIEventTopic(TASKS_RECONCILED) Event eventStart, EPartService partService) {
    // Refills the view from the first open editor whose input URI equals latestEditorUri. If no
    // editor has been activated yet, the URI is null, no equals check succeeds, and the view stays
    // as it is.
    Collection<MPart> parts = partService.getParts();
    for(MPart part : parts) {
      Object object = part.getObject();
      if (object != null && (object instanceof IRemoteEditor)) {
        IRemoteEditor editor = (IRemoteEditor)object;
        if (editor.getInputUri().equals(latestEditorUri)) {
          fillTaskViewFromEditorPart(part);
          break;
        }
      }
    }
  }

  private void getEditorUri(MPart part) {
    // A part that is not an IRemoteEditor leaves the recorded URI unchanged, so reconciles keep
    // following the last editor.
    if (part == null || part.getObject() == null) {
      return;
    }
    Object o = part.getObject();
    if (o instanceof IRemoteEditor) {
      IRemoteEditor editor = (IRemoteEditor)o;
      latestEditorUri = editor.getInputUri();
    }
  }

  private void processUiLifecycleEvent(MPart part) {
    // A null part or a part without an object changes nothing.
    if (part == null || part.getObject() == null) {
      return;
    }
    fillTaskViewFromEditorPart(part);
  }

  private void fillTaskViewFromEditorPart(MPart part) {

    //Remark: Instead of using "instanceof IRemoteEditor" the code checks
    //        here the capabilities of the editor by looking for an adaptable
    //        pattern,which returns a Tasklist.

    if (part.getObject() instanceof IAdaptable) {
      // A part object that is not IAdaptable leaves the view unchanged. An adaptable part without
      // a Tasklist clears the view through a null input, which inputChanged turns into the
      // no-entries label.
      IAdaptable a = (IAdaptable)part.getObject();
      Object adaptedObject = a.getAdapter(Tasklist.class);
      if (adaptedObject != null) {
        // The active part provides a Tasklist.
        // Fill the TaskView with it.
        viewer.setInput((Tasklist)adaptedObject);  // Display current problems
        // refresh(true) re-reads the labels of rows already shown, as well as the list of
        // elements.
        viewer.refresh(true);
      } else {
        // The active part provides no Tasklist.
        // Erase any problems from the task view.
        viewer.setInput(null);
        viewer.refresh();
      }
    }
  }

  @Focus
  public void onFocus() {
    // Focus goes to the table control, whichever stack child is currently on top.
    viewer.getControl().setFocus();
  }
}
