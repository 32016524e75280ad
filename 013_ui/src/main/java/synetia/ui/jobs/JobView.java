/*
 * Hosts an Eclipse 4 part that shows job filters as tree roots and their jobs as children, limited
 * to filters of the last-used active connection. A stack layout swaps between the tree and message
 * panels depending on whether a connection is selected, connected and defined at all;
 * showComponents makes that choice and seeds two default filters when the connection has none. The
 * job filter service supplies the content and is itself the tree input, while event-broker topics
 * trigger refreshes, per-element updates and expand or collapse. Selection changes go to the
 * selection service and switch the context menu to match the selected element's kind.
 */
package synetia.ui.jobs;

import com.ibm.as400.access.Job;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.services.api.IActiveConnectionService;
import synetia.ui.api.IJobFilterService;
import synetia.ui.api.JobFilter;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.event.Event;

public class JobView {

	/**
	 * Context-menu IDs registered on the tree control; which one applies depends on the type of
	 * the first selected element.
	 */
	private final String JOBFILTER_MENU = "synetia.ui.menu.popup.jobfilter";
	private final String JOB_MENU = "synetia.ui.menu.popup.jobs";
	private final String ROOT_MENU = "synetia.ui.menu.popup.jobs.root";
	
	@Inject private IResourcePool        imagePool;
	@Inject @Preference(nodePath = "synetia.application") private IEclipsePreferences applicationPreferences;
	@Inject private IConnectionManager   connectionManager;
	@Inject private IActiveConnectionService activeConnService;
	@Inject private IJobFilterService    jobFilterService;
	@Inject private EPartService         fPartService;
	@Inject private IEclipseContext      fContext;
	/**
	 * Kept so showComponents can relayout after changing the stack's top control.
	 */
	private Composite          parent;
	private TreeViewer         viewer;
	private CellLabelProvider  labelProvider;
	private ITreeContentProvider contentProvider;
	/**
	 * Holds the four message panels and the tree control; showComponents picks which one is
	 * visible.
	 */
	private StackLayout        mainLayout;
	private Composite          noConnectionPanel;
	private Composite          noJobsConfiguredPanel;
	private Composite          noConnectionSelectedPanel;
	private Composite          noActiveConnectionPanel;

	/**
	 * Topics this view listens to for collapsing or expanding the whole tree.
	 */
	public static final String EVENT_COLLAPSE_ALL = "synetia/ui/jobs/collapse/all";
	public static final String EVENT_EXPAND_ALL   = "synetia/ui/jobs/expand/all";
	
	/**
	 * Serves both tree levels from getElements: the service input yields all filters, a filter
	 * yields its jobs sorted by text, and anything else yields nothing. getChildren reuses it, so
	 * a job, being neither, has no children.
	 */
	class JobContentProvider implements ITreeContentProvider {
		private Object[] noObjects = new Object[0];
		@Override
		public Object[] getElements(Object inputElement) {
			// Identity comparison: the viewer's input is the injected service instance itself, set
			// in postConstruct, so a different input object would produce no roots.
			if (inputElement==jobFilterService) {
				List<JobFilter> jobFilter = jobFilterService.listJobFilters();
				return jobFilter.toArray(new JobFilter[jobFilter.size()]);
			} else if (inputElement instanceof JobFilter) {
			    List<Job> jobs = jobFilterService.listJobs((JobFilter)inputElement);
				// A null job list is treated as empty.
				if (jobs==null) return noObjects;
				// Sorts the service's list in place by string form, so jobs appear in the same
				// text order the cells display.
				Collections.sort(jobs, new Comparator<Job>() {
					public int compare(Job j1, Job j2) {
						return j1.toString().compareTo(j2.toString());
					}
				});
				return jobs.toArray(new Job[jobs.size()]);
			} else {
				return noObjects;
			}
		}

		@Override
		public void dispose() {			
		}
		
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}


		@Override
		public Object[] getChildren(Object parentElement) {
			return getElements(parentElement);
		}

		@Override
		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Decides expandability by fetching the children, so for a filter it asks the service for
		 * that filter's jobs and sorts them.
		 */
		@Override
		public boolean hasChildren(Object element) {
			if (getElements(element).length > 0) {
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	/**
	 * Renders styled text and tooltips: jobs get a status icon, and active or queued jobs get
	 * their status appended in italics; filters get a bold name followed by an italic summary of
	 * their criteria.
	 */
	class JobLabelProvider extends StyledCellLabelProvider  {
		private static final String SPC=" ";
		private static final String SPCC=", "; 
		private static final String ES ="";

		/**
		 * Owner draw must stay enabled for the StyleRanges set in update to be painted.
		 */
		@Override
		public boolean isOwnerDrawEnabled() {
			return true;
		}
		
		@Override
		public void update(ViewerCell cell) {
			Object element = cell.getElement();
			// Plain text first, so unknown statuses and the *OUTQ branch keep the element's string
			// as label.
			cell.setText(element.toString());
			if (element instanceof Job) {
				Job job = (Job)element;
				try {
					if (job.getStatus().equals("*ACTIVE")) {
						cell.setImage(imagePool.getImageUnchecked("IMAGE_JOB_RUNNING"));
						// Errors from the status lookup are swallowed, leaving the icon and plain
						// name already set.
						try {
							String name = element.toString();
							// 101: active job status
							String text = MessageFormat.format("{0} - ({1})", name, job.getStringValue(Job.ACTIVE_JOB_STATUS));
							cell.setText(text);
							// Italics start one past the name, at the hyphen of " - ("; e.g. for a
							// 20-character name the range begins at offset 21.
							StyleRange []sra= { 
									new StyleRange(name.length()+1, 
												   cell.getText().length(), // length 
												   null, // fg 
												   null, // bg 
												   SWT.ITALIC)
									};
							cell.setStyleRanges(sra);
						} catch (Exception ig) {
						}
					} else if (job.getStatus().equals("*OUTQ")) {
						cell.setImage(imagePool.getImageUnchecked("IMAGE_JOB_ENDED"));
						
					} else if (job.getStatus().equals("*JOBQ"))  {
						cell.setImage(imagePool.getImageUnchecked("IMAGE_JOB_QUEUED"));
						try {
							String name = element.toString();
							// 1903: job queue status
							String text = MessageFormat.format("{0} - ({1})", name, job.getStringValue(Job.JOB_QUEUE_STATUS));
							cell.setText(text);
							StyleRange []sra= { 
									new StyleRange(name.length()+1, 
											cell.getText().length(), // length 
											null, // fg 
											null, // bg 
											SWT.ITALIC)
							};
							cell.setStyleRanges(sra);
						} catch (Exception ig) {
						}
					}
				} catch (Exception e) {
					
				}
			} else if (element instanceof JobFilter) {
				cell.setImage(imagePool.getImageUnchecked("IMAGE_JOBS"));
				cell.setText(getText((JobFilter)element));
				String name = ((JobFilter)element).toString();
				// Bold covers the filter name; italics start one past it, inside the "  -  ("
				// separator, and cover the criteria summary built by getText.
				StyleRange []sra= { 
						new StyleRange(0, 
							   name.length(), // length 
							   null, // fg 
							   null, // bg 
							   SWT.BOLD),
						new StyleRange(name.length()+1, 
								 cell.getText().length(), // length 
								 null, // fg 
								 null, // bg 
								 SWT.ITALIC)
						};
				cell.setStyleRanges(sra);	
			} else {
				cell.setText(element.toString());
			}
		}
		
		/**
		 * Builds "name  -  (criteria)" from each non-null selection field as a localized label, a
		 * space, the value and ", "; trim plus the greedy replaceFirst drops only the last comma.
		 * E.g. with just job name ABC and status set, "L1 ABC, L2 value, " becomes "L1 ABC, L2
		 * value"; with no criteria set the result ends in empty parentheses. Any exception falls
		 * back to the bare filter name.
		 */
		private String getText(JobFilter pJobFilter) {
			try {
				return pJobFilter.toString()+"  -  (" + 
						((pJobFilter.selectionJobName==null? ES:Messages.ui_jobs_filter_jobname +SPC+ pJobFilter.selectionJobName  +SPCC) + 
					     (pJobFilter.selectionUserName==null? ES:Messages.ui_jobs_filter_username +SPC+ pJobFilter.selectionUserName +SPCC) +
					     (pJobFilter.selectionCurrentUserName==null 
					    		 						? ES:Messages.ui_jobs_filter_curr_user+SPC+ pJobFilter.selectionCurrentUserName +SPCC) +
 					     (pJobFilter.selectionJobQueue==null?ES:Messages.ui_jobs_filter_jobqueue +SPC+ pJobFilter.selectionJobQueue +SPCC) +
 					     (pJobFilter.selectionSubsystem==null?ES:Messages.ui_jobs_filter_subsystem +SPC+ pJobFilter.selectionSubsystem  + SPCC) +
					     (pJobFilter.selectionJobType==null?ES:Messages.ui_jobs_filter_jobtype +SPC+ pJobFilter.selectionJobType +SPCC) +
					     (pJobFilter.selectionStatus==null?ES:Messages.ui_jobs_filter_jobstatus +SPC+ pJobFilter.selectionStatus +SPCC) +
					     (pJobFilter.selectionJobQueueStatus==null?ES:Messages.ui_jobs_filter_jobqueuestatus +SPC+ pJobFilter.selectionJobQueueStatus)).trim().replaceFirst("(.*),", "$1") + ")";
			} catch (Exception e) {
				return pJobFilter.toString();
			}
		}

		/**
		 * Tooltips use the last-used active connection for the header, and only job rows get one;
		 * returning null suppresses the tooltip for filters and other elements.
		 */
		@Override
		public String getToolTipText(Object element) {
			IConnection connection = activeConnService.getLastUsedActiveConnection();		
			if (element instanceof Job) {
				return JobToolTipTextComposer.createToolTipText(connection, (Job)element);
			} else {
				return null;
			}
		}
		
		/**
		 * Tooltip placement and timing: offset by 5 pixels on each axis and shown after a 500 ms
		 * delay.
		 */
		@Override
		public Point getToolTipShift(Object object) {
			return new Point(5,5);
		}
		
		@Override
		public int getToolTipDisplayDelayTime(Object object) {
			return 500;
		}
		
		@Override
		public int getToolTipTimeDisplayed(Object object) {
			return -1;
		}
	}
	
	/**
	 * Hides everything when no connection is in use; filters show only if their connection name
	 * matches the active connection, and jobs are judged by their parent, so the parent passed for
	 * a job is expected to be a JobFilter.
	 */
	class JobViewerFilter extends ViewerFilter {
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			IConnection connection = activeConnService.getLastUsedActiveConnection();
			if (connection==null) {
				return false;
			} else {
				if (element instanceof JobFilter) {
					return ((JobFilter)element).connectionName.equals(connection.getName());
				} else if (element instanceof Job) {
					return ((JobFilter)parentElement).connectionName.equals(connection.getName());
				} else {
					return false;
				}
			}
		}
		
	}
	
	/**
	 * Builds the four message panels and the tree as children of one stack-layout parent, then
	 * wires providers, filter, tooltips and listeners before showComponents chooses what is
	 * visible.
	 */
	@PostConstruct
	public void postConstruct(final Composite parent, final EMenuService menuService, final MPart part) {
		this.parent = parent;
		mainLayout  = new StackLayout();
		parent.setLayout(mainLayout);
		labelProvider = new JobLabelProvider();
		contentProvider = new JobContentProvider();
		
		noConnectionPanel    = buildNoConnectionLabel(parent);
		noJobsConfiguredPanel = buildNoJobsConfiguredPanel(parent);
		noConnectionSelectedPanel = buildNoConnectionSelectedLabel(parent);
		noActiveConnectionPanel  = buildNoActiveConnectionLabel(parent);
		
		// Tree Viewer.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		// Needed for the label provider's tooltip callbacks to take effect.
		ColumnViewerToolTipSupport.enableFor(viewer);
		viewer.setLabelProvider(labelProvider);
		viewer.setContentProvider(contentProvider);
		viewer.setFilters(new ViewerFilter[] {new JobViewerFilter()});
		viewer.setInput(jobFilterService);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {	
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Publishes every selection, including empty ones, to the workbench before
				// choosing the menu.
				fContext.get(ESelectionService.class).setSelection(event.getSelection());
				if (!event.getSelection().isEmpty() && event.getSelection() instanceof ITreeSelection) {
					ITreeSelection selection = (ITreeSelection)event.getSelection();
					Object element = selection.getFirstElement();
					if (element instanceof JobFilter) {
						menuService.registerContextMenu(viewer.getControl(), JOBFILTER_MENU);
					} else if (element instanceof Job) {
						menuService.registerContextMenu(viewer.getControl(), JOB_MENU);
					} else {
						menuService.registerContextMenu(viewer.getControl(), ROOT_MENU);
					}
				} else {
					menuService.registerContextMenu(viewer.getControl(), ROOT_MENU);
				}
			}
		});
		viewer.addDoubleClickListener(pEvent->doubleClick());
		showComponents();
		
		// The interval is handed to the service before any start, so an automatic start already
		// uses it; unset preferences give 5 and no automatic start.
		int retrievalInterval = applicationPreferences.getInt("synetia.ui.jobs.interval", 5);
		jobFilterService.setRetrievalInterval(retrievalInterval);
		boolean automaticStart = applicationPreferences.getBoolean("synetia.ui.jobs.start", false);
		if (automaticStart) {
			jobFilterService.startRetrieval();
		}
		
		//  Help context sensitive help
		WorkspaceUtil.setHelp(parent, "synetia.help.MIW: Jobs");
		
		// Root context menu until the selection changes
		menuService.registerContextMenu(viewer.getControl(), ROOT_MENU);
	
	}
	
	/**
	 * Seeds two filters for a connection only when it has none: active jobs of the current user in
	 * subsystem QUSRWRK, and active interactive jobs whose user name is the connection's user.
	 */
	private void createInitialFilters(final IConnection pConnection, final IJobFilterService pJobFilterService) {
		if (pJobFilterService.listJobFilters(pConnection).isEmpty()) {
			JobFilter filter = new JobFilter();
			filter.connectionName = pConnection.getName();
			filter.selectionCurrentUserName = pConnection.getUsername();
			filter.selectionStatus          = JobFilter.JobStatus.Active;
			filter.selectionSubsystem       = "QUSRWRK";
			filter.name                     = Messages.ui_jobs_filter_my_srv_job;
			pJobFilterService.addJobFilter(filter);
			
			filter = new JobFilter();
			filter.connectionName = pConnection.getName();
			filter.selectionUserName = pConnection.getUsername();
			filter.selectionStatus   = JobFilter.JobStatus.Active;
			filter.selectionJobType  = JobFilter.JobType.Interactive;
			filter.name              = Messages.ui_jobs_filter_my_int_jobs;
			pJobFilterService.addJobFilter(filter);
		}
	}
	
	/**
	 * Active jobs run the message command, any other job shows its spooled files, a filter opens
	 * its edit dialog, and an empty selection or other element opens the
	 * ShowJobFilterDialogHandler dialog. Errors on the job path are printed and ignored.
	 */
	private void doubleClick() {
		Object element  = viewer.getStructuredSelection().getFirstElement();
		if (element instanceof Job) {
			try {
				if (((Job)element).getStatus().equals("*ACTIVE")) {
					WorkspaceUtil.runCommand("synetia.ui.command.message.show", fContext);
				} else {
					// Created through the context so its injected fields are filled, then executed
					// directly with the current selection.
					ShowSpooledFilesHandler handler = ContextInjectionFactory.make(ShowSpooledFilesHandler.class, fContext);
					ECommandService cmdService = fContext.get(ECommandService.class);
					handler.execute(viewer.getStructuredSelection(), fPartService, fContext, cmdService);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (element instanceof JobFilter) {
			EditJobFilterDialogHandler handler = ContextInjectionFactory.make(EditJobFilterDialogHandler.class, fContext);
			handler.execute(viewer.getControl().getShell(), fContext, viewer.getStructuredSelection());
		} else {
			ShowJobFilterDialogHandler handler = ContextInjectionFactory.make(ShowJobFilterDialogHandler.class, fContext);
			handler.execute(viewer.getControl().getShell(), fContext);
		}
	}
	
	/**
	 * Checks in order: no last-used connection, that connection not connected, no connections
	 * defined, and otherwise the tree. The tree branch first seeds default filters when the
	 * connection has none, then refreshes.
	 */
	private void showComponents() {
		if (activeConnService.getLastUsedActiveConnection()==null) {
			mainLayout.topControl = noConnectionSelectedPanel;
		} else if (!activeConnService.getLastUsedActiveConnection().isConnected()) {
			mainLayout.topControl = noActiveConnectionPanel;
		} else if (connectionManager.list().isEmpty()) {
			mainLayout.topControl = noConnectionPanel;
		} else {
			if (jobFilterService.listJobFilters(activeConnService.getLastUsedActiveConnection()).isEmpty()) {
				createInitialFilters(activeConnService.getLastUsedActiveConnection(), jobFilterService);
			}
			mainLayout.topControl=viewer.getControl(); 
			viewer.refresh();
		}
		
		// Relayout is required for the StackLayout to show a new topControl.
		parent.layout();
	}
	@Focus
	public void onFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * An event to indicate that a job filter has been added
	 * @param event
	 */
	@Inject @Optional public void notifiedJobFilterAdded(@UIEventTopic("synetia/ui/jobs/filter/added") Event event) {
		showComponents();
	}
	/**
	 * An event to indicate that a job filter has been removed
	 * @param event
	 */
	@Inject @Optional public void notifiedJobFilterRemoved(@UIEventTopic("synetia/ui/jobs/filter/removed") Event event) {
		showComponents();
	}
	/**
	 * An event to indicate that a job filter has been edited
	 * @param event
	 */
	@Inject @Optional public void notifiedJobFilterEdited(@UIEventTopic("synetia/ui/jobs/filter/edited") Event event) {
		// Only the edited filter's label is redrawn; its job children are not refetched.
		JobFilter filter = (JobFilter)event.getProperty("filter");
		viewer.update(filter, null);
	}
	/**
	 * An event to indicate that the job list has been retrieved
	 * @param event
	 */
	@Inject @Optional public void notifiedJobListRetrieved(@UIEventTopic("synetia/ui/jobs/listretrieved") Event event) {
		Object filter = event.getProperty("filter");
		// Expansion state is captured before the refresh and restored after, so retrieving jobs
		// does not collapse open filters.
		Object[] expandedElements = viewer.getExpandedElements();
		TreePath[] expandedTreePaths = viewer.getExpandedTreePaths();
		viewer.refresh(filter);
		viewer.setExpandedElements(expandedElements);
		viewer.setExpandedTreePaths(expandedTreePaths);
	}
	/**
	 * Notifies that a connection has changed its status
	 * @param event Event handler
	 */
	@Inject @Optional
	public void notifiedConnection(@UIEventTopic("synetia/connection/*") Event event) {
		try {
			// Connected, and created or deleted when they change whether any connection exists,
			// re-run showComponents; the other topics only refresh. An SWTException, e.g. from a
			// disposed widget, is ignored.
			if (event.getTopic().equals("synetia/connection/connected")) {
				showComponents();
			} else if (event.getTopic().equals("synetia/connection/changed")) {
				viewer.refresh();
			} else if (event.getTopic().equals("synetia/connection/created")) {
				// A size of 1 means this is the first connection, so the no-connections panel may
				// need replacing.
				if (connectionManager.list().size()==1) {
					showComponents();
				}
				Object[] expandedElements = viewer.getExpandedElements();
				TreePath[] expandedTreePaths = viewer.getExpandedTreePaths();
				viewer.refresh();
				viewer.setExpandedElements(expandedElements);
				viewer.setExpandedTreePaths(expandedTreePaths);
			} else if (event.getTopic().equals("synetia/connection/deleted")) {
				if (connectionManager.list().isEmpty()) {
					showComponents();
				}
				viewer.refresh();
			} else if (event.getTopic().equals("synetia/connection/disconnected")) {
				viewer.refresh();
			}
		} catch (SWTException ignore) {
			
		}
	}
	
	/**
	 * An event to indicate that the active connection has changed
	 * @param connection
	 */
	@Inject @Optional private void notifiedUsedConnectionChanged(@UIEventTopic("synetia/services/last_used_connection") IConnection connection) {
		showComponents();
	}
	
	/**
	 * An event to indicate that a job has changed
	 * @param jobs
	 */
	@Inject @Optional private void notifiedJobChanged(@UIEventTopic("synetia/ui/jobs/job/changed") Job[] jobs) {
		// Updates the labels of the given jobs in place without refetching children.
		viewer.update(jobs, null);
	}
	
	@Inject @Optional
	private void notifiedCollapseAll(@UIEventTopic(EVENT_COLLAPSE_ALL) Event event) {
		viewer.collapseAll();
	}
	
	@Inject @Optional
	private void notifiedExpandAll(@UIEventTopic(EVENT_EXPAND_ALL) Event event) {
		viewer.expandAll();
	}
	
	/**
	 * Each builder creates a forms-toolkit form holding a single message label; creating it in the
	 * shared parent makes it a child the stack layout can show.
	 */
	private Composite buildNoConnectionLabel(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		RowLayout layout = new RowLayout();
		form.getBody().setLayout(layout);
 		toolkit.createLabel(form.getBody(), Messages.common_noconns);
 		return form;
	}
	
	/**
	 * Same shape as the other panels, with the no-jobs-configured message.
	 */
	private Composite buildNoJobsConfiguredPanel(Composite pParent) {
		FormToolkit toolkit = new FormToolkit(pParent.getDisplay());
		Form form = toolkit.createForm(pParent);
		RowLayout layout = new RowLayout();
		form.getBody().setLayout(layout);
 		toolkit.createLabel(form.getBody(), Messages.ui_jobs_noneConfigured);
 		return form;
	}
	
	private Composite buildNoConnectionSelectedLabel(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		RowLayout layout = new RowLayout();
		form.getBody().setLayout(layout);
 		toolkit.createLabel(form.getBody(), Messages.common_noconnselected);
 		return form;
	}
	
	private Composite buildNoActiveConnectionLabel(Composite parent) {
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		Form form = toolkit.createForm(parent);
		RowLayout layout = new RowLayout();
		form.getBody().setLayout(layout);
 		toolkit.createLabel(form.getBody(), Messages.common_noactiveconn);
 		return form;
	}
}
