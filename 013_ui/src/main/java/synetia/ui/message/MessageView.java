/*
 * Shows the job log messages of one job in a sortable, filterable table and can keep it updated
 * from a background retriever. Rows live in the messages list, which the viewer reads directly, so
 * new rows appear once they are appended and the viewer is refreshed. Rows come either through
 * addMessages or through the retrieved-messages event, which is accepted only when its connection
 * and job match this view. The filter combos gain every new id, type, severity and sender as rows
 * arrive. setJob and setConnection must be called before startRetriever, because the retriever's
 * context and its start and stop events read both.
 */
package synetia.ui.message;

import com.ibm.as400.access.Job;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.model.IConnection;
import synetia.i18n.Messages;
import synetia.ui.themes.Colors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.osgi.service.log.LogService;

public class MessageView implements MessageRetrievalInfoProvider {

	public static final String VIEW_ID = "synetia.ui.partdescriptor.message";
	
	@Inject
	private IEventBroker eventBroker;
	@Inject
	private LogService logger;
	@Inject
	private IResourcePool imagePool;
	@Inject
	private IEclipseContext context;
	@Inject
	@Preference(nodePath = "synetia.application")
	private IEclipsePreferences applicationPreferences;
	
	@Inject
	MPart part;
	@Inject
	EPartService partService;
	@Inject
	ESelectionService selectionService;
	
	/**
	 * Guard that stops the text combo's Selection and KeyDown handlers from running updateFilter
	 * again while a call to updateFilter is still in progress.
	 */
	private boolean fInListener = false;
	/**
	 * Owned by this view and handed to the viewer as its input; rows are only ever appended to it,
	 * so its last element holds the newest key.
	 */
	private List<JobLogMessage> messages = new ArrayList<>();
	/**
	 * A single filter instance: updateFilter changes its fields and then installs it on the viewer
	 * again.
	 */
	private MessageViewFilter filter = new MessageViewFilter();
	private TableViewer viewer;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Shared by the viewer and by every column header listener, so one criterion and one direction
	 * apply across all columns.
	 */
	private MessageComparator sorter = new MessageComparator();
	private Job job;
	private IConnection connection;
	private Combo id;
	private Combo type;
	private Combo severity;
	private Combo from;
	private Combo fFilterText;
	/**
	 * Null until the first start and set back to null by stopRetriever, so a start after a stop
	 * builds a new thread.
	 */
	private MessageRetrieverThread retrieverThread;
	private Table ftable;
	private Composite filterPanel;
	
	@PostConstruct
	public void postConstruct(Composite parent){
		parent.setLayout(new GridLayout());
		
		// buildFilter sets its layout on this field rather than on its argument, so the field must
		// be assigned before it is called.
		filterPanel = new Composite(parent, SWT.NONE);
		buildFilter(filterPanel);

		Composite tvComposite = new Composite(parent, SWT.NONE);
		TableColumnLayout layout = new TableColumnLayout();
		tvComposite.setLayout(layout);
		viewer = new TableViewer(tvComposite, SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL|SWT.FULL_SELECTION);
		composeTable(layout);
		viewer.setContentProvider(new ArrayContentProvider());
		// The list is passed by reference, so appending to messages and calling refresh is enough
		// to show new rows.
		viewer.setInput(messages);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Publishes the table selection through the selection service so that other parts
				// can react to the selected messages.
				selectionService.setSelection(event.getSelection());
			}
		});
		viewer.setComparator(sorter);
		viewer.setFilters(new ViewerFilter[]{filter});
		// Double-click only opens the details part; that part does not receive the row from this
		// call.
		viewer.addDoubleClickListener(event -> 
				partService.showPart("synetia.ui.message.details", EPartService.PartState.VISIBLE)
				);
		
		// Only the table grows vertically, so the filter panel keeps its natural height.
		GridDataFactory.fillDefaults().grab(true, false).applyTo(filterPanel);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tvComposite);
	}

	@PreDestroy
	public void preDestroy() {
		// Stop thread
		stopRetriever();
	}
	

	/**
	 * Lays out four equal columns: a row of labels, a row of read-only combos below them, then a
	 * full-width row holding the text combo and the apply and clear buttons.
	 */
	private void buildFilter(Composite parent){
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateFilter();
			}
		};
		
		filterPanel.setLayout(new GridLayout(4, true));
		
		// ID
		Label labelId = new Label(parent, SWT.NONE);
		labelId.setText(Messages.ui_message_filter_id);
		// Type
		Label labelType = new Label(parent, SWT.NONE);
		labelType.setText(Messages.ui_message_filter_type);
		// Severity
		Label labelSeverity = new Label(parent, SWT.NONE);
		labelSeverity.setText(Messages.ui_message_filter_severity);
		// From
		Label labelFrom = new Label(parent, SWT.NONE);
		labelFrom.setText(Messages.ui_message_filter_from);

		// ID
		id = new Combo(parent, SWT.READ_ONLY);
		id.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		id.addSelectionListener(selectionListener);
		// Type
		type = new Combo(parent, SWT.READ_ONLY);
		type.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		type.addSelectionListener(selectionListener);
		// Severity
		severity = new Combo(parent, SWT.READ_ONLY);
		severity.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		severity.addSelectionListener(selectionListener);
		// From
		from = new Combo(parent, SWT.READ_ONLY);
		from.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		from.addSelectionListener(selectionListener);
		
		// Spans all four columns so the text row sits under the whole combo row.
		Composite composite = new Composite(filterPanel, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		
		Label labelText = new Label(composite, SWT.NONE);
		labelText.setText(Messages.ui_message_filter_text);
		fFilterText = new Combo(composite, SWT.BORDER);
		fFilterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		fFilterText.setSize(137, 21);
		// Choosing an earlier text from the combo's history applies it immediately.
		fFilterText.addListener(SWT.Selection, event -> {
			if (fInListener)
				return;
			fInListener= true;
			updateFilter();
			fInListener= false;
		});
		fFilterText.addListener(SWT.KeyDown, event -> {
			if (fInListener) {
				return;
			}
			fInListener= true;
			// Typing does not filter on every key; only Enter applies the text.
			if (event.keyCode == SWT.CR) {
				updateFilter();
			}
			fInListener= false;
		});
		
		ToolBar toolBar = new ToolBar(composite, SWT.FLAT | SWT.RIGHT);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		ToolItem apply = new ToolItem(toolBar, SWT.NONE);
		ToolItem clear = new ToolItem(toolBar, SWT.NONE);
		apply.setImage(imagePool.getImageUnchecked("IMAGE_OK_24"));
		apply.addSelectionListener(selectionListener);
		apply.setToolTipText(Messages.ui_message_filter_apply);
		clear.setImage(imagePool.getImageUnchecked("IMAGE_CLEAR_24"));
		clear.setToolTipText(Messages.ui_message_filter_clear);
		// Clearing sets every selection index back to -1, which updateFilter reads as no
		// constraint, and empties the text, so all rows show again.
		clear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				id.deselectAll();
				type.deselectAll();
				severity.deselectAll();
				from.deselectAll();
				fFilterText.setText("");
				updateFilter();
			}
		});
	}
	
	private void composeTable(TableColumnLayout layout){
		Table table = viewer.getTable();
		
		TableViewerColumn tableColumn1 = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn col1 = tableColumn1.getColumn();
		col1.setText(Messages.ui_message_table_col1);
		// Weights are 3, 2, 2, 2 and 10, out of 19 in total, so the message column gets 10/19,
		// about 53 percent of the width, and the date column about 16 percent.
		layout.setColumnData(col1, new ColumnWeightData(3));
		col1.addSelectionListener(new ColumnSelectionAdapter(viewer, MessageComparator.SORT_DATE));
		tableColumn1.setLabelProvider(new MessagesColumnLabelProvider(0));
		
		TableViewerColumn tableColumn2 = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn col2 = tableColumn2.getColumn();
		col2.setText(Messages.ui_message_table_col2);
		layout.setColumnData(col2, new ColumnWeightData(2));
		col2.addSelectionListener(new ColumnSelectionAdapter(viewer, MessageComparator.SORT_ID));
		tableColumn2.setLabelProvider(new MessagesColumnLabelProvider(1));

		TableViewerColumn tableColumn3 = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn col3 = tableColumn3.getColumn();
		col3.setText(Messages.ui_message_table_col3);
		layout.setColumnData(col3, new ColumnWeightData(2));
		col3.addSelectionListener(new ColumnSelectionAdapter(viewer, MessageComparator.SORT_TYPE));
		tableColumn3.setLabelProvider(new MessagesColumnLabelProvider(2));

		TableViewerColumn tableColumn4 = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn col4 = tableColumn4.getColumn();
		col4.setText(Messages.ui_message_table_col4);
		layout.setColumnData(col4, new ColumnWeightData(2));
		col4.addSelectionListener(new ColumnSelectionAdapter(viewer, MessageComparator.SORT_SEVERITY));
		tableColumn4.setLabelProvider(new MessagesColumnLabelProvider(3));

		TableViewerColumn tableColumn5 = new TableViewerColumn(viewer, SWT.LEFT);
		TableColumn col5 = tableColumn5.getColumn();
		col5.setText(Messages.ui_message_table_col5);
		layout.setColumnData(col5, new ColumnWeightData(10));
		col5.addSelectionListener(new ColumnSelectionAdapter(viewer, MessageComparator.SORT_MESSAGE));
		tableColumn5.setLabelProvider(new MessagesColumnLabelProvider(4));

		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		viewer.setComparator(sorter);
	}
	
	@Override
	public byte[] getLastMessageKey(){
		// Null means there are no rows yet, so a loader given this key reads the job log from its
		// start.
		if ( messages.isEmpty() ){
			return null;
		}
		return messages.get(messages.size()-1).getKey();
	}

	public void setJob(Job job) {
		this.job = job;
	}
	@Override
	public Job getJob() {
		return job;
	}

	public void setConnection(IConnection connection) {
		this.connection = connection; 
	}
	@Override
	public IConnection getConnection() {
		return connection;
	}

	/**
	 * Appends the batch in full and registers its values in the filter combos, then redraws.
	 */
	public void addMessages(List<JobLogMessage> messages) {
		this.messages.addAll(messages);
		updateFilterControls(messages);
		viewer.refresh();
	}
	
	/**
	 * Expects job and connection to be set; the job is used right away in the log line.
	 */
	public void startRetriever(){
		logger.log(LogService.LOG_INFO, "Starting message retriever thread for " + job.toString());
		if ( retrieverThread == null ){
			// A child context hands the retriever this view's connection, job, interval preference
			// and this view as its key provider, without touching the parent context.
			IEclipseContext subcontext = context.createChild();
			subcontext.set(IConnection.class, connection);
			subcontext.set(Job.class, job);
			subcontext.set(MessageRetrievalInfoProvider.class, this);
			// The interval comes from the application preferences, with 10 when the key is absent.
			subcontext.set("retrieval.interval", applicationPreferences.getInt("synetia.ui.jobs.interval", 10));
			retrieverThread = ContextInjectionFactory.make(MessageRetrieverThread.class, subcontext);
		}
		// A thread that is still alive is not started again and no second start event is sent.
		if ( !retrieverThread.isAlive() ){
			retrieverThread.start();
			// Notify thread started
			Map<String, Object> data = new HashMap<>();
			data.put("connection", getConnection().getName());
			data.put("job", getJob().toString());
			eventBroker.send("synetia/ui/message/thread/start", data);
		}
	}
	public void stopRetriever(){
		// Safe to call before a job was ever set, which preDestroy relies on.
		if ( job != null ) {
			logger.log(LogService.LOG_INFO, "Ending message retriever thread for " + job.toString());
		}
		// Nothing happens, not even the stop event, unless a thread exists and is still running.
		if ( ( retrieverThread != null ) && ( retrieverThread.isAlive() ) ) {
			retrieverThread.end();
			// Notify thread stopped
			Map<String, Object> data = new HashMap<>();
			data.put("connection", getConnection().getName());
			data.put("job", getJob().toString());
			eventBroker.send("synetia/ui/message/thread/stop", data);
			// Dropping the reference makes the next startRetriever create a fresh thread.
			retrieverThread = null;
		}
	}
	public boolean isRetrieving() {
		if ( ( retrieverThread != null ) && ( retrieverThread.isAlive() ) ) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Adds each distinct non-null value only once, as indexOf returns -1 only for unseen items;
	 * the From combo collects both program and module names.
	 */
	private void updateFilterControls(List<JobLogMessage> messages) {
		for (JobLogMessage message : messages) {
			if (message.id != null) {
				if (id.indexOf(message.id) == -1) {
					id.add(message.id);
				}
			}
			if (message.type != null) {
				if (type.indexOf(message.type) == -1) {
					type.add(message.type);
				}
			}
			if (message.severity != null) {
				// Severity is stored as its string form, matching the string comparison done in
				// the filter.
				if (severity.indexOf(message.severity.toString()) == -1) {
					severity.add(message.severity.toString());
				}
			}
			if (message.fromProgram != null) {
				if (from.indexOf(message.fromProgram) == -1) {
					from.add(message.fromProgram);
				}
			}
			if (message.fromModule != null) {
				if (from.indexOf(message.fromModule) == -1) {
					from.add(message.fromModule);
				}
			}
		}
	}
	
	/**
	 * A combo with nothing selected (index -1) gives null, which the filter reads as no constraint
	 * on that field.
	 */
	private void updateFilter(){
		// ID
		filter.setId( id.getSelectionIndex() == -1 ? null : id.getText() );
		// Type
		filter.setType( type.getSelectionIndex() == -1 ? null : type.getText() );
		// Severity
		filter.setSeverity(  severity.getSelectionIndex() == -1 ? null : severity.getText() );
		// From
		filter.setFrom(  from.getSelectionIndex() == -1 ? null : from.getText() );
		// Filter criteria
		filter.setText(fFilterText.getText());
		
		// Installing the filter again makes the viewer apply the changed criteria.
		viewer.setFilters(new ViewerFilter[]{filter});
		updateFilterCombo();
	}
	/**
	 * Keeps a history of the texts used: a non-blank text is removed from its old position and put
	 * first, so the latest one is at the top; blank text leaves the history unchanged.
	 */
	private void updateFilterCombo() {
		String text= fFilterText.getText();
		if (!text.trim().isEmpty()) {
			for (int i = 0; i < fFilterText.getItemCount(); i++) {
				if (fFilterText.getItem(i).equals(text)) {
					fFilterText.remove(i);
				}
			}
			fFilterText.add(text, 0);
			fFilterText.setText(text);
		}
	}
	
	/**
	 * Optional injection keeps the view working when no event has arrived yet; UIEventTopic
	 * delivers the event on the UI thread, which the widget calls here need.
	 */
	@Inject
	@Optional
	public void notifiedMessagesRetrieved(@UIEventTopic("synetia/ui/jobs/messages/retrieved") org.osgi.service.event.Event event){
		String connectionName = event.getProperty("connection").toString();
		String jobToString = event.getProperty("job").toString();

		// Only process if the message is for this job/connection
		if ( connection.getName().equals(connectionName) && job.toString().equals(jobToString) ){
			@SuppressWarnings("unchecked")
			List<JobLogMessage> messages = (List<JobLogMessage>) event.getProperty("messages");
			// Drops the first entry of a non-empty batch before appending it; the filter combos
			// are still fed the whole batch.
			this.messages.addAll(messages.isEmpty()?messages:messages.subList(1, messages.size() ) );
			updateFilterControls(messages);
			viewer.refresh();
		}
	}

	
	/**
	 * Each non-null criterion must match; the text criterion applies only when it is non-empty.
	 */
	class MessageViewFilter extends ViewerFilter {
		
		private String id;
		private String type;
		private String severity;
		private String from;
		private String fFilterText;
		
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			JobLogMessage message = (JobLogMessage)element;
			
			if ( ( id != null ) && ( ! StringUtils.defaultString(message.id).equals(id)) ) {
				return false;
			}
			if ( ( type != null ) && ( ! StringUtils.defaultString(message.type).equals(type)) ) {
				return false;
			}
			// Messages with no severity pass a severity filter rather than being hidden.
			if ( ( severity != null ) && ( message.severity != null ) && ( ! message.severity.toString().equals(severity) ) ) {
				return false;
			}
			// Matches if either the sending program or the sending module equals the chosen value,
			// since both appear in the same combo.
			if ( ( from != null ) && ( ! StringUtils.defaultString(message.fromProgram).equals(from) ) && ( ! StringUtils.defaultString(message.fromModule).equals(from)) ) {
				return false;
			}
			// Case-insensitive contains check: the stored text is already lowercase, so "Error"
			// matches a message "error occurred".
			if ((StringUtils.isNotEmpty(fFilterText)) && (!StringUtils.defaultString(message.message).toLowerCase().contains(fFilterText))) {
				return false;
			}

			return true;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
		public String getSeverity() {
			return severity;
		}
		public void setSeverity(String severity) {
			this.severity = severity;
		}
		public String getFrom() {
			return from;
		}
		public void setFrom(String from) {
			this.from = from;
		}
		public String getText() {
			return fFilterText;
		}
		/**
		 * Lowercased once here so select only has to lowercase the message; a null argument would
		 * throw.
		 */
		public void setText(String text) {
			fFilterText = text.toLowerCase();
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
	}
	
	/**
	 * One instance per column; index picks the field, in the same order as the columns built in
	 * composeTable.
	 */
	class MessagesColumnLabelProvider extends ColumnLabelProvider {
		private int index = 0;

		public MessagesColumnLabelProvider(int index){
			this.index = index;
		}
		@Override
		public String getText(Object element) {
			JobLogMessage message = (JobLogMessage) element;
			switch (index) {
			case 0:
				// The date is converted with getTime and shown with the yyyy-MM-dd HH:mm:ss
				// pattern; a missing date shows as blank.
				return ( message.date == null ) ? "" : dateFormat.format(message.date.getTime());
			case 1:
				return message.id;
			case 2:
				return message.type;
			case 3:
				// A message may have no severity, as the filter allows; it is shown blank.
				return ( message.severity == null ) ? "" : message.severity.toString();
			case 4:
				return message.message;
			}
			return "";
		}
		
		@Override
		public Color getForeground(Object element) {
			JobLogMessage message = (JobLogMessage) element;
			// Severity 40 or higher is drawn in the alert colour, so 40 is highlighted and 30
			// keeps the default colour.
			if ( ( message.severity != null ) && ( message.severity.intValue() >= 40 ) ) {
				return Colors.instance().get(Colors.ColorDefinition.Alert);
			}
			return super.getForeground(element);
		}
	}

	/**
	 * Header click handler that sets the shared sorter's criterion for its column.
	 */
	class ColumnSelectionAdapter extends SelectionAdapter {
		private final TableViewer viewer;
		private final int sortCriteria;
		public ColumnSelectionAdapter(TableViewer viewer, int sortCriteria){
			this.viewer = viewer;
			this.sortCriteria = sortCriteria;
		}
		public void widgetSelected(SelectionEvent e) {
			if ( viewer.getComparator() instanceof MessageComparator ) {
				// If the same column was selected, toggle sorting direction, default otherwise
				if ( sorter.getCriteria() == sortCriteria ) {
					// Clicking the active column again flips the direction, so ascending becomes
					// descending and back.
					sorter.setCriteria(sortCriteria).setSortDirection(!sorter.isSortDescending());
				} else {
					// Switching to another column always starts it in ascending order.
					sorter.setCriteria(sortCriteria).setSortDirection(false);
				}
				viewer.refresh();
			}			
		}
	}
}
