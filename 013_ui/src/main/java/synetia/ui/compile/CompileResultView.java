package synetia.ui.compile;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import synetia.common.EditorInputUriUtil;
import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.ui.api.EventFileEntry;
import synetia.ui.api.ICompileResultService;
import synetia.ui.api.IRemoteEditor;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;

/**
 * View implementation of the compile results view.
 * 
 */
public class CompileResultView implements PropertyChangeListener {

	/** key for the criteria by which the entries are sorted. */
	private static final String PREF_SORT_CRITERIA = "sortCriteria";
	/** key for the direction in which the entries are sorted. */
	private static final String PREF_SORT_DIRECTION = "sortDirection";
	/** key for filter that shows informations. */
	private static final String PREF_FILTER_SHOW_INFORMATION_LEVEL = "filterShowInformationLevel";
	/** key for filter that shows warnings. */
	private static final String PREF_FILTER_SHOW_WARNING_LEVEL = "filterShowWarningLevel";
	/** key for filter that shows errors. */
	private static final String PREF_FILTER_SHOW_ERROR_LEVEL = "filterShowErrorLevel";

	/** key for the tables column width. */
	private static final String PREF_TABLE_COLUMN_TYPE = "tableColumnType";
	/** key for the tables column width. */
	private static final String PREF_TABLE_COLUMN_SEVERITY = "tableColumnSeverity";
	/** key for the tables column width. */
	private static final String PREF_TABLE_COLUMN_LINE = "tableColumnLine";
	/** key for the tables column width. */
	private static final String PREF_TABLE_COLUMN_MESSAGE_ID = "tableColumnMessageId";
	/** key for the tables column width. */
	private static final String PREF_TABLE_COLUMN_MESSAGE = "tableColumnMessage";
	/** key for the tables column width. */
	private static final String PREF_TABLE_COLUMN_SOURCE_FILE = "tableColumnSourceFile";

	/** Index of the type column. */
	private static final int COMPILE_RESULT_COLUMN_TYPE = 0;
	/** Index of the severity column. */
	private static final int COMPILE_RESULT_COLUMN_SEVERITY = 1;
	/** Index of the line column. */
	private static final int COMPILE_RESULT_COLUMN_LINE = 2;
	/** Index of the messageId column. */
	private static final int COMPILE_RESULT_COLUMN_MESSAGE_ID = 3;
	/** Index of the message column. */
	private static final int COMPILE_RESULT_COLUMN_MESSAGE = 4;
	/** Index of the source file column. */
	private static final int COMPILE_RESULT_COLUMN_SOURCE_FILE = 5;

	/** Id of the popup menu to the compile results view. */
	private static final String POPUPMENU_ID = "synetia.ui.menu.popup.compile";

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "synetia.ui.part.compileresult";

	@Inject
	private ECommandService commandService;

	@Inject
	private EHandlerService handlerService;

	@Inject
	private UISynchronize sync;

	@Inject
	private IResourcePool imagePool;

	@Inject
	private ICompileResultService compileResultService;

	/** Provider for the help system. */
	@Inject
	private EHelpService fHelpService;

	/** Default comparator. */
	private ViewerComparator defaultSorter = null;

	/** Filter for informations. */
	private boolean filterShowInformationLevel = true;
	/** Filter for warnings. */
	private boolean filterShowWarningLevel = true;
	/** Filter for errors. */
	private boolean filterShowErrorLevel = true;

	/** Table column type width. */
	private int tableColumnWidthType = 50;
	/** Table column severity width. */
	private int tableColumnWidthSeverity = 75;
	/** Table column line width. */
	private int tableColumnWidthLine = 100;
	/** Table column messageId width. */
	private int tableColumnWidthMessageId = 100;
	/** Table column message width. */
	private int tableColumnWidthMessage = 600;
	/** Table column source file width. */
	private int tableColumnWidthSourceFile = 200;

	/** table column listener for the column width. */
	private ControlListener tableColumnControlListener = new ControlListener() {

		public void controlMoved(final ControlEvent e) {
			// ignore
		}

		// Widths are only remembered here and written out in persist, so a resize not caught by
		// this listener is lost on restart.
		public void controlResized(final ControlEvent e) {
			if (e.getSource() instanceof TableColumn) {
				TableColumn column = (TableColumn) e.getSource();
				// The "index" data is set on each column in buildTable; a column created without
				// it would make this unboxing throw a NullPointerException.
				switch ((Integer) column.getData("index")) {
				case COMPILE_RESULT_COLUMN_TYPE:
					tableColumnWidthType = column.getWidth();
					break;
				case COMPILE_RESULT_COLUMN_SEVERITY:
					tableColumnWidthSeverity = column.getWidth();
					break;
				case COMPILE_RESULT_COLUMN_LINE:
					tableColumnWidthLine = column.getWidth();
					break;
				case COMPILE_RESULT_COLUMN_MESSAGE_ID:
					tableColumnWidthMessageId = column.getWidth();
					break;
				case COMPILE_RESULT_COLUMN_MESSAGE:
					tableColumnWidthMessage = column.getWidth();
					break;
				case COMPILE_RESULT_COLUMN_SOURCE_FILE:
					tableColumnWidthSourceFile = column.getWidth();
					break;
				default:
					// nothing to do
				}
			}
		}
	};

	/**
	 * Hides entries by severity code; "E", "S" and "T" all count as errors, so one switch hides
	 * all three, and codes outside I, W, E, S and T are always shown.
	 */
	ViewerFilter filter = new ViewerFilter() {

		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			boolean retVal = true;
			// Assumes every element is an EventFileEntry, which holds while ViewContentProvider is
			// the content provider; a null severity code throws here when any filter is off.
			EventFileEntry entry = (EventFileEntry) element;
			if (!filterShowInformationLevel
					&& entry.getSeverityCode().equals("I")) {
				retVal = false;
			}
			if (!filterShowWarningLevel && entry.getSeverityCode().equals("W")) {
				retVal = false;
			}
			if (!filterShowErrorLevel
					&& (entry.getSeverityCode().equals("E") //$NON-NLS-1$
							|| entry.getSeverityCode().equals("S") //$NON-NLS-1$
							|| entry.getSeverityCode().equals("T"))) { //$NON-NLS-1$
				retVal = false;
			}
			return retVal;
		}

	};

	/**
	 * The table viewer.
	 */
	private TableViewer viewer;

	private Composite noEntriesLabel;

	private Composite noneAvailableLabel;

	private StackLayout mainLayout;

	private Composite parentComposite;

	/**
	 * This constructor initializes the view with information of a persisted
	 * model data.
	 * 
	 * @param part
	 *            the eclipse part model
	 */
	@Inject
	public CompileResultView(MPart part) {
		// Both helpers run in the constructor because buildTable later reads the sorter and widths
		// they set.
		Map<String, String> persistedState = part.getPersistedState();
		initCompileResultSorter(persistedState);
		loadTableColumnWidth(persistedState);
	}

	/**
	 * Despite the name, this also restores the three severity filters; a missing key keeps the
	 * field default, and a non-numeric width throws NumberFormatException.
	 */
	private void loadTableColumnWidth(Map<String, String> persistedState) {
		if (persistedState.containsKey(PREF_FILTER_SHOW_ERROR_LEVEL)) {
			filterShowErrorLevel = Boolean.parseBoolean(persistedState
					.get(PREF_FILTER_SHOW_ERROR_LEVEL));
		}
		if (persistedState.containsKey(PREF_FILTER_SHOW_INFORMATION_LEVEL)) {
			filterShowInformationLevel = Boolean.parseBoolean(persistedState
					.get(PREF_FILTER_SHOW_INFORMATION_LEVEL));
		}
		if (persistedState.containsKey(PREF_FILTER_SHOW_WARNING_LEVEL)) {
			filterShowWarningLevel = Boolean.parseBoolean(persistedState
					.get(PREF_FILTER_SHOW_WARNING_LEVEL));
		}
		if (persistedState.containsKey(PREF_TABLE_COLUMN_LINE)) {
			tableColumnWidthLine = Integer.valueOf(persistedState
					.get(PREF_TABLE_COLUMN_LINE));
		}
		if (persistedState.containsKey(PREF_TABLE_COLUMN_MESSAGE)) {
			tableColumnWidthMessage = Integer.valueOf(persistedState
					.get(PREF_TABLE_COLUMN_MESSAGE));
		}
		if (persistedState.containsKey(PREF_TABLE_COLUMN_MESSAGE_ID)) {
			tableColumnWidthMessageId = Integer.valueOf(persistedState
					.get(PREF_TABLE_COLUMN_MESSAGE_ID));
		}
		if (persistedState.containsKey(PREF_TABLE_COLUMN_SEVERITY)) {
			tableColumnWidthSeverity = Integer.valueOf(persistedState
					.get(PREF_TABLE_COLUMN_SEVERITY));
		}
		if (persistedState.containsKey(PREF_TABLE_COLUMN_SOURCE_FILE)) {
			tableColumnWidthSourceFile = Integer.valueOf(persistedState
					.get(PREF_TABLE_COLUMN_SOURCE_FILE));
		}
		if (persistedState.containsKey(PREF_TABLE_COLUMN_TYPE)) {
			tableColumnWidthType = Integer.valueOf(persistedState
					.get(PREF_TABLE_COLUMN_TYPE));
		}
	}

	private void initCompileResultSorter(Map<String, String> persistedState) {
		// The default criterion 2 and descending order apply on first use; the criterion numbers
		// are the ones passed to ColumnSelectionAdapter, not the column indexes.
		Integer sortCriteria = CompileResultSorter.SORT_SEVERITY;
		Boolean sortDescending = true;
		if (persistedState.containsKey(PREF_SORT_CRITERIA)) {
			sortCriteria = Integer.valueOf(persistedState.get(PREF_SORT_CRITERIA));
		}
		if (persistedState.containsKey(PREF_SORT_DIRECTION)) {
			sortDescending = Boolean.parseBoolean(persistedState
					.get(PREF_SORT_DIRECTION));
		}
		defaultSorter = new CompileResultSorter(sortCriteria, sortDescending);
	}

	/**
	 * Create contents of the view part.
	 * 
	 * @param parent
	 *            Containing composite.
	 * @param menuService
	 *            the service for the menu
	 * @param selectionService
	 *            the service for selection changed events
	 */
	@PostConstruct
	public void postConstruct(Composite parent, EMenuService menuService,
			final ESelectionService selectionService) {

		// A StackLayout shows one child at a time, so the table and the two message forms are all
		// created on parent and topControl chooses among them.
		parentComposite = parent;
		mainLayout = new StackLayout();
		parent.setLayout(mainLayout);

		viewer = new TableViewer(parent, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.FULL_SELECTION);
		buildTable();

		noEntriesLabel = buildNoEntriesLabel(parent);
		noneAvailableLabel = buildNoneAvailableLabel(parent);

		// Provide the input to the ContentProvider
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider());
		// Starts with no input so the view stays empty until a compile result, selection or editor
		// activation supplies one.
		viewer.setInput(null);
		viewer.setFilters(new ViewerFilter[] { filter });

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				selectionService.setSelection(event.getSelection());
			}
		});

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			
			@Override
			public void doubleClick(DoubleClickEvent event) {
				if(event.getSelection()!= null && !event.getSelection().isEmpty()) {
			    	//open the error context 
			    	String commandId = "synetia.ui.command.compile.goto"; 
					// The command takes no parameters; the goto handler is expected to work from
					// the current selection, which selectionChanged above forwards to the
					// selection service.
					ParameterizedCommand command = commandService.createCommand(commandId, null); 
					handlerService.executeHandler(command);
				}
			}
		});
		
		menuService.registerContextMenu(viewer.getControl(), POPUPMENU_ID);
		// Registering with the injected service here is undone in preDestroy, which looks the
		// service up again through OSGi.
		compileResultService.addCompileResultListener(this);
		fHelpService.setHelp(parent, "synetia.help.MIW: Compile/Result");// $NON-NLS-1$

		// Initially shows the "no result" form rather than the empty table.
		mainLayout.topControl = noneAvailableLabel;
	}

	private void buildTable() {
		Table table = viewer.getTable();

		/*
		 * COL 0 - for the image
		 */
		TableColumn col1 = new TableColumn(table, SWT.CENTER);
		col1.setText(Messages.ui_compile_result_view_col_type);
		col1.setData("index", COMPILE_RESULT_COLUMN_TYPE);
		col1.setWidth(tableColumnWidthType);
		// Sort criteria numbers differ from column indexes, e.g. the line column (index 2) sorts
		// by criterion 6.
		col1.addSelectionListener(new ColumnSelectionAdapter(viewer, CompileResultSorter.SORT_TYPE));

		col1.addControlListener(tableColumnControlListener);

		/*
		 * COL 1 - Severity
		 */
		TableColumn col2 = new TableColumn(table, SWT.CENTER);
		col2.setText(Messages.ui_compile_result_view_col_sev);
		col2.setData("index", COMPILE_RESULT_COLUMN_SEVERITY);
		col2.setWidth(tableColumnWidthSeverity);
		col2.addSelectionListener(new ColumnSelectionAdapter(viewer, CompileResultSorter.SORT_SEVERITY));

		col2.addControlListener(tableColumnControlListener);

		/*
		 * COL 2 - Line Number
		 */
		TableColumn col3 = new TableColumn(table, SWT.CENTER);
		col3.setText(Messages.ui_compile_result_view_col_line);
		col3.setData("index", COMPILE_RESULT_COLUMN_LINE);
		col3.setWidth(tableColumnWidthLine);
		col3.addSelectionListener(new ColumnSelectionAdapter(viewer, CompileResultSorter.SORT_LINE));

		col3.addControlListener(tableColumnControlListener);

		/*
		 * COL 3 - Message Id
		 */
		TableColumn col4 = new TableColumn(table, SWT.LEFT);
		col4.setText(Messages.ui_compile_result_view_col_msgid);
		col4.setData("index", COMPILE_RESULT_COLUMN_MESSAGE_ID);
		col4.setWidth(tableColumnWidthMessageId);
		col4.addSelectionListener(new ColumnSelectionAdapter(viewer, CompileResultSorter.SORT_MESSAGE_ID));

		col4.addControlListener(tableColumnControlListener);

		/*
		 * COL 4 - Message text
		 */
		TableColumn col5 = new TableColumn(table, SWT.LEFT);
		col5.setText(Messages.ui_compile_result_view_col_text);
		col5.setData("index", COMPILE_RESULT_COLUMN_MESSAGE);
		col5.setWidth(tableColumnWidthMessage);
		col5.addSelectionListener(new ColumnSelectionAdapter(viewer, CompileResultSorter.SORT_TEXT));

		col5.addControlListener(tableColumnControlListener);

		/*
		 * COL 5 - Source File Name
		 */
		TableColumn col6 = new TableColumn(table, SWT.LEFT);
		col6.setText(Messages.ui_compile_result_view_col_srcfile);
		col6.setData("index", COMPILE_RESULT_COLUMN_SOURCE_FILE);
		col6.setWidth(tableColumnWidthSourceFile);
		col6.addSelectionListener(new ColumnSelectionAdapter(viewer, CompileResultSorter.SORT_SOURCE_FILE));

		col6.addControlListener(tableColumnControlListener);

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// Column listeners check for CompileResultSorter, so sorting by header only works while
		// the comparator is of that type.
		viewer.setComparator(defaultSorter);
	}

	private Composite buildNoEntriesLabel(Composite parent) {

		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		RowLayout layout = new RowLayout();
		form.getBody().setLayout(layout);
		toolkit.createLabel(form.getBody(),
				Messages.ui_compile_result_view_success);
		return form;

	}

	private Composite buildNoneAvailableLabel(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		RowLayout layout = new RowLayout();
		form.getBody().setLayout(layout);
		toolkit.createLabel(form.getBody(),
				Messages.ui_compile_result_view_noresult);
		return form;
	}

	@PreDestroy
	public void preDestroy() {
		BundleContext bc = FrameworkUtil.getBundle(this.getClass())
				.getBundleContext();
		final ICompileResultService service = (ICompileResultService) bc
				.getService(bc.getServiceReference(ICompileResultService.class
						.getName()));
		service.removeCompileResultListener(this);
	}

	/**
	 * Persists the sort, filter and column width settings.
	 * 
	 * @param part
	 *            part the persisted state of this eclipse part will be stored
	 */
	@PersistState
	void persist(MPart part) {
		// The cast assumes the comparator is still a CompileResultSorter, which holds as
		// ColumnSelectionAdapter only installs that type.
		CompileResultSorter sorter = (CompileResultSorter) viewer
				.getComparator();

		Map<String, String> persistedState = part.getPersistedState();

		persistedState.put(PREF_SORT_CRITERIA,
				String.valueOf(sorter.getCriteria()));
		persistedState.put(PREF_SORT_DIRECTION,
				String.valueOf(sorter.isSortDescending()));

		persistedState.put(PREF_FILTER_SHOW_INFORMATION_LEVEL,
				String.valueOf(filterShowInformationLevel));
		persistedState.put(PREF_FILTER_SHOW_WARNING_LEVEL,
				String.valueOf(filterShowWarningLevel));
		persistedState.put(PREF_FILTER_SHOW_ERROR_LEVEL,
				String.valueOf(filterShowErrorLevel));

		persistedState.put(PREF_TABLE_COLUMN_TYPE,
				String.valueOf(tableColumnWidthType));
		persistedState.put(PREF_TABLE_COLUMN_SEVERITY,
				String.valueOf(tableColumnWidthSeverity));
		persistedState.put(PREF_TABLE_COLUMN_LINE,
				String.valueOf(tableColumnWidthLine));
		persistedState.put(PREF_TABLE_COLUMN_MESSAGE_ID,
				String.valueOf(tableColumnWidthMessageId));
		persistedState.put(PREF_TABLE_COLUMN_MESSAGE,
				String.valueOf(tableColumnWidthMessage));
		persistedState.put(PREF_TABLE_COLUMN_SOURCE_FILE,
				String.valueOf(tableColumnWidthSourceFile));
	}

	/**
	 * Update compile results.
	 * 
	 * @param event
	 *            event containing the compile results
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		// Service notifications may come from any thread, so widget access is moved onto the UI
		// thread; viewer is null if the view closes before the runnable runs.
		sync.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (viewer == null) {
					return;
				}
				if (event.getPropertyName().equals("new compile result")) {
					// Sets the input before choosing the top control so setcontrol sees the table
					// already filled.
					viewer.setInput(event.getNewValue());
					viewer.refresh();
					CompileResult result = (CompileResult) event.getNewValue();
					setcontrol(result);
					parentComposite.layout();
				} else if (event.getPropertyName().equals("delete compile result")) {
					// Only clears the view when the deleted result is the one shown, or when a
					// selection or activation meanwhile found no result for the shown member.
					if (viewer.getInput() == null || viewer.getInput().equals(event.getOldValue())) {
						viewer.setInput(null);
						viewer.refresh();
						mainLayout.topControl = noneAvailableLabel;
						parentComposite.layout();
					}
				}
			}
		});
	}
	
	private void setcontrol(CompileResult result) {
		// A result without errors, or no result at all, shows the success form instead of the
		// table.
		if(result != null && result.hasErrors()) {
			mainLayout.topControl = viewer.getControl();
		} else {
			mainLayout.topControl = noEntriesLabel;
		}
		// Relayout is needed because changing topControl alone does not redraw the StackLayout.
		mainLayout.topControl.getParent().layout();
	}

	/**
	 * Delivers the current {@link CompileResult} for the compile result view.
	 */
	public CompileResult getCurrentCompileResult() {

		if (viewer.getInput() == null) {
			return null;
		}
		if (viewer.getInput() instanceof CompileResult) {
			return (CompileResult) viewer.getInput();
		}
		return null;
	}

	/**
	 * Receive notification of a selection change.
	 * 
	 * @param selection
	 *            current member selection
	 */
	@Inject
	public void selectionChanged(
			@Optional @Named("org.eclipse.ui.selection") IStructuredSelection selection) {

		if (selection == null)
			return;

		Object element = selection.getFirstElement();

		// Only source members and stream files have compile results; other selections leave the
		// view as it is.
		if (viewer != null
				&& (element instanceof SourceMember || element instanceof StreamFile)) {
			CompileResult result = compileResultService
					.getCompileResult(((IRemoteObject) element).getPath());
			viewer.setInput(result);
			setcontrol(result);
		}
	}

	/**
	 * Receive notification of a change in the active part.
	 * 
	 * @param event
	 *            notification event
	 * @param part
	 *            the activated part
	 */
	@Inject
	@Optional
	public void notifiedPartActivation(
			@UIEventTopic(UIEvents.UILifeCycle.ACTIVATE) Event event,
			@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// Any activated remote editor switches the view to that member's result, which may be null
		// and then shows the success form.
		if (viewer != null && part != null
				&& part.getObject() instanceof IRemoteEditor) {
			IRemoteEditor editor = (IRemoteEditor) part.getObject();
			String inputUri = editor.getInputUri();
			String memberPath = EditorInputUriUtil.getMemberPath(inputUri);
			CompileResult result = compileResultService
					.getCompileResult(memberPath);
			viewer.setInput(result);
			setcontrol(result);
		}
	}

	@Inject
	@Optional
	public void notifiedPartBringToTop(
			@UIEventTopic(UIEvents.UILifeCycle.BRINGTOTOP) Event event,
			@Named(IServiceConstants.ACTIVE_PART) MPart part) {
		// Same as notifiedPartActivation, with an early return on a null part.
		if (part == null) {
			return;
		}
		if (viewer != null && part.getObject() instanceof IRemoteEditor) {
			IRemoteEditor editor = (IRemoteEditor) part.getObject();
			String inputUri = editor.getInputUri();
			String memberPath = EditorInputUriUtil.getMemberPath(inputUri);
			CompileResult result = compileResultService
					.getCompileResult(memberPath);
			viewer.setInput(result);
			setcontrol(result);
		}
	}

	/**
	 * Clears the view when the connection of the shown result is closed.
	 * 
	 * @param event
	 *            the disconnect event
	 */
	@Inject
	@Optional
	public void notifiedConnectionDisconnected(
			@UIEventTopic("synetia/connection/disconnected") Event event) {
		IConnection connection = (IConnection) event
				.getProperty("org.eclipse.e4.data");

		if (viewer != null && viewer.getInput() != null) {
			// The cast and getSource chain assume the input is a CompileResult whose source has a
			// connection.
			CompileResult compileResult = (CompileResult) this.viewer
					.getInput();
			if (compileResult.getSource().getConnection().equals(connection)) {
				viewer.setInput(null);
				setcontrol(null);
			}
		}
	}

	/**
	 * The content provider class is responsible for providing objects to the
	 * view. It can wrap existing objects in adapters or simply return objects
	 * as-is. These objects may be sensitive to the current input of the view,
	 * or ignore it and always show the same content (like Task List, for
	 * example).
	 */
	class ViewContentProvider implements IStructuredContentProvider {

		/**
		 * One shared empty array is returned for any input that is not a CompileResult or has no
		 * entries.
		 */
		private Object[] noObjects = new Object[] {};

		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof CompileResult) {
				EventFileEntry[] entries = ((CompileResult) inputElement)
						.getEntries();
				if (entries != null) {
					return entries;
				} else {
					return noObjects;
				}
			} else {
				return noObjects;
			}
		}

		public void dispose() {
			// ignore
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// ignore
		}
	}

	/**
	 * Sorts the entries by the clicked column, toggling the direction on a
	 * repeated click.
	 * 
	 */
	class ColumnSelectionAdapter extends SelectionAdapter {
		/**
		 * Attribute for the viewer containing the entries.
		 */
		TableViewer viewer = null;

		/**
		 * Attribute for the column that was pressed.
		 */
		int sortCriteria = -1;

		/**
		 * 
		 * @param viewer
		 *            The Table Viewer
		 * @param sortCriteria
		 *            The column that was pressed
		 */
		public ColumnSelectionAdapter(TableViewer viewer, int sortCriteria) {
			this.viewer = viewer;
			this.sortCriteria = sortCriteria;
		}

		/**
		 * 
		 * @param e
		 *            SelectionEvent
		 */
		public void widgetSelected(SelectionEvent e) {

			if (viewer.getComparator() instanceof CompileResultSorter) {
				CompileResultSorter sorter = (CompileResultSorter) viewer
						.getComparator();
				// Clicking the current sort column flips the direction; a new column always starts
				// ascending.
				if (sorter.getCriteria() == sortCriteria) {
					viewer.setComparator(new CompileResultSorter(sortCriteria,
							!sorter.isSortDescending()));
				} else {
					viewer.setComparator(new CompileResultSorter(sortCriteria,
							false));
				}
			}
		}
	}

	class ViewLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public String getColumnText(Object element, int columnIndex) {
			String text = null;
			EventFileEntry entry = (EventFileEntry) element;

			switch (columnIndex) {

			case COMPILE_RESULT_COLUMN_TYPE:
				// The type column shows only an image from getColumnImage.
				text = null;
				break;

			case COMPILE_RESULT_COLUMN_SEVERITY:
				text = String.valueOf(entry.getSeverityLevel());
				break;

			case COMPILE_RESULT_COLUMN_LINE:
				text = String.valueOf(entry.getLine());
				break;

			case COMPILE_RESULT_COLUMN_MESSAGE_ID:
				text = entry.getMessageId();
				break;

			case COMPILE_RESULT_COLUMN_MESSAGE:
				text = entry.getMessage();
				break;

			case COMPILE_RESULT_COLUMN_SOURCE_FILE:
				// File names are resolved through the current input, since entries only carry a
				// file id.
				CompileResult result = (CompileResult) viewer.getInput();
				if (result != null) {
					text = result.getFile(entry.getFileId());
				} else {
					text = null;
				}
				break;

			default:
				break;
			}

			return text;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if ((element instanceof EventFileEntry)
					&& columnIndex == COMPILE_RESULT_COLUMN_TYPE) {
				EventFileEntry entry = (EventFileEntry) element;
				if (entry.getSeverityCode() == null
						|| entry.getSeverityCode().equals("")) {
					return null;
				}
				if (entry.getSeverityCode().equals("I")) {
					return imagePool.getImageUnchecked("IMAGE_INFORMATION");
				}
				if (entry.getSeverityCode().equals("W")) {
					return imagePool.getImageUnchecked("IMAGE_WARNING");
					
				}
				return imagePool.getImageUnchecked("IMAGE_ERROR");
			}
			return null;
		}
	}

}
