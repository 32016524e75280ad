/*
 * Dialog that creates a new job filter or edits an existing one. When a JobFilter is injected,
 * createDialogArea fills the form from it and locks the connection and name; otherwise it lists
 * the connection manager's connections and preselects the last used one. okPressed validates the
 * input and copies the criteria into the filter, uppercasing text and storing blank values as
 * null. It then adds or updates the filter through the filter service and keeps it for getFilter.
 * The shell is packed after its contents are built, then widened and repositioned in
 * initializeBounds.
 */
package synetia.ui.jobs;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.LinkedList;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.services.api.IActiveConnectionService;
import synetia.ui.api.IJobFilterService;
import synetia.ui.api.JobFilter;
import synetia.ui.api.WorkspaceUtil;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.util.Geometry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class JobFilterDialog extends TitleAreaDialog
{
   @Inject
   private IJobFilterService filterService;
   @Inject
   private IConnectionManager connectionManager;
   @Inject
   private IActiveConnectionService activeConnService;

   private Combo fConnection;
   private Text fFilterName;

   private Text fJobName;
   private Text fJobQueue;
   private Text fUserName;

   private Combo fJobType;
   private Combo fJobStatus;
   private Combo fJobQueueStatus;

   private Label lblSelectionCriteria;
   /**
    * The filter being edited, or null when the dialog creates a new one; this null test chooses
    * between new and edit behaviour throughout the dialog.
    */
   private JobFilter fJobFilter;

   private Text fCurrentUser;
   private Text fSubSystem;

   /**
    * The filter saved by the last successful OK; it stays null if the dialog is cancelled or
    * validation fails.
    */
   private JobFilter fFilter;

   /**
    * Built through ContextInjectionFactory. JobFilter is optional, so it is null unless the
    * creating context holds one, as the edit handler's child context does.
    */
   @Inject
   public JobFilterDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell, @Optional JobFilter jobfilter)
   {
      super(parentShell);
      this.fJobFilter = jobfilter;
   }

   @Override
   protected Control createDialogArea(Composite parent)
   {
      if (this.fJobFilter == null)
      {
         setTitle(Messages.ui_jobs_new_title);
         setMessage(Messages.ui_jobs_new_desc);
      }
      else
      {
         setTitle(Messages.ui_jobs_edit_title);
         setMessage(Messages.ui_jobs_edit_desc);
      }

      // The title image is loaded from the class path and disposed together with the parent
      // composite, because SWT images must be released explicitly.
      Image newTitleImage = new Image(getShell().getDisplay(), getClass().getResourceAsStream("/icons/jobfilter-wizard.png"));
      setTitleImage(newTitleImage);

      parent.addDisposeListener(e -> newTitleImage.dispose());

      Composite root = new Composite(parent, SWT.NONE);
      root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      // Every row holds a label in the right-aligned first column and its input in the stretching
      // second column.
      root.setLayout(new GridLayout(2, false));

      final Label lblConnection = new Label(root, SWT.NONE);
      lblConnection.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblConnection.setText(Messages.ui_jobs_filter_connection);

      this.fConnection = new Combo(root, SWT.READ_ONLY);
      this.fConnection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

      final Label lblFilterName = new Label(root, SWT.NONE);
      lblFilterName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblFilterName.setText(Messages.ui_jobs_filter_name);

      this.fFilterName = new Text(root, SWT.BORDER);
      this.fFilterName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

      // Two empty labels fill both columns of one row, leaving a blank line before the selection
      // criteria heading.
      new Label(root, SWT.NONE);
      new Label(root, SWT.NONE);

      this.lblSelectionCriteria = new Label(root, SWT.NONE);
      this.lblSelectionCriteria.setText(Messages.ui_jobs_filter_criteria);

      // The heading font is a bold copy of the label's own font. The derived font is released when
      // root is disposed and, earlier, in close.
      FontDescriptor descriptor = FontDescriptor.createFrom(this.lblSelectionCriteria.getFont());
      descriptor = descriptor.setStyle(SWT.BOLD);

      Font createFont = descriptor.createFont(this.lblSelectionCriteria.getDisplay());
      root.addDisposeListener(e -> createFont.dispose());

      this.lblSelectionCriteria.setFont(createFont);

      // Fills the second column beside the heading so the next label starts a new row.
      new Label(root, SWT.NONE);

      final Label lblJobName = new Label(root, SWT.NONE);
      lblJobName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblJobName.setText(Messages.ui_jobs_filter_jobname);

      this.fJobName = new Text(root, SWT.BORDER);
      this.fJobName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

      final Label lblUserName = new Label(root, SWT.NONE);
      lblUserName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblUserName.setText(Messages.ui_jobs_filter_username);

      this.fUserName = new Text(root, SWT.BORDER);
      this.fUserName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

      final Label lblCurrentUser = new Label(root, SWT.NONE);
      lblCurrentUser.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblCurrentUser.setText(Messages.ui_jobs_filter_curr_user);

      this.fCurrentUser = new Text(root, SWT.BORDER);
      this.fCurrentUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

      final Label lblJobQueue = new Label(root, SWT.NONE);
      lblJobQueue.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblJobQueue.setText(Messages.ui_jobs_filter_jobqueue);

      this.fJobQueue = new Text(root, SWT.BORDER);
      this.fJobQueue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

      final Label lblSubsystem = new Label(root, SWT.NONE);
      lblSubsystem.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblSubsystem.setText(Messages.ui_jobs_filter_subsystem);

      this.fSubSystem = new Text(root, SWT.BORDER);
      this.fSubSystem.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

      new Label(root, SWT.NONE);
      new Label(root, SWT.NONE);

      final Label lblJobType = new Label(root, SWT.NONE);
      lblJobType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblJobType.setText(Messages.ui_jobs_filter_jobtype);

      this.fJobType = new Combo(root, SWT.READ_ONLY);
      this.fJobType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      // Each criteria combo starts with an empty item, which means no criterion, followed by enum
      // names so okPressed can turn the text back into a value with valueOf.
      this.fJobType.add("");
      this.fJobType.add(JobFilter.JobType.Autostart.name());
      this.fJobType.add(JobFilter.JobType.Batch.name());
      this.fJobType.add(JobFilter.JobType.Interactive.name());

      final Label lblJobStatus = new Label(root, SWT.NONE);
      lblJobStatus.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblJobStatus.setText(Messages.ui_jobs_filter_jobstatus);

      this.fJobStatus = new Combo(root, SWT.READ_ONLY);
      this.fJobStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      this.fJobStatus.add("");
      this.fJobStatus.add(JobFilter.JobStatus.Active.name());
      this.fJobStatus.add(JobFilter.JobStatus.JobQueue.name());
      this.fJobStatus.add(JobFilter.JobStatus.OutQueue.name());

      final Label lblJobQueueStatus = new Label(root, SWT.NONE);
      lblJobQueueStatus.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
      lblJobQueueStatus.setText(Messages.ui_jobs_filter_jobqueuestatus);

      this.fJobQueueStatus = new Combo(root, SWT.READ_ONLY);
      this.fJobQueueStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
      this.fJobQueueStatus.add("");
      this.fJobQueueStatus.add(JobFilter.JobQueueStatus.Held.name());
      this.fJobQueueStatus.add(JobFilter.JobQueueStatus.Ready.name());

      // Only one of the two fillers runs. Edit mode never calls setValues, so its connection combo
      // lists just the filter's own connection.
      if (this.fJobFilter != null)
      {
         fillInFormData(this.fJobFilter);
      }
      else
      {
         setValues();
      }

      WorkspaceUtil.setHelp(root, "synetia.help.MIW: Jobs/Filters"); //$NON-NLS-1$

      return root;
   }

   /**
    * Fills the connection combo for a new filter and enables the connection and name fields.
    */
   private void setValues()
   {
      List<String> connectionNames = new LinkedList<>();
      for (final IConnection connection : this.connectionManager.list())
      {
         connectionNames.add(connection.getName());
      }

      String[] names = connectionNames.toArray(new String[connectionNames.size()]);

      this.fConnection.setItems(names);

      // With no connections the combo stays empty and unselected, and okPressed later reports that
      // no connection is selected.
      if (names.length > 0)
      {
         // Try to set last used conn as selection
         final IConnection lastUsedActiveConnection = this.activeConnService.getLastUsedActiveConnection();
         if (lastUsedActiveConnection == null)
         {
            this.fConnection.select(0);
         }
         else
         {
            // If the last used connection's name is not in the list, indexOf gives -1, which
            // Combo.select ignores, so nothing is selected.
            this.fConnection.select(this.fConnection.indexOf(lastUsedActiveConnection.getName()));
         }
      }

      this.fConnection.setEnabled(true);
      this.fFilterName.setEnabled(true);
   }

   /**
    * Loads an existing filter into the form and disables the connection and name, which okPressed
    * never rewrites in edit mode. Each criterion is copied only when non-null; otherwise its field
    * stays empty or its combo unselected, which okPressed reads as no criterion.
    */
   private void fillInFormData(JobFilter jobFilter)
   {
      // Prepare for filling in filter job data
      this.fConnection.add(jobFilter.connectionName);
      // The name is added as the only item first, because setText on a read-only combo only
      // selects text that matches an existing item.
      this.fConnection.setText(jobFilter.connectionName);
      this.fConnection.setEnabled(false);

      // Set values
      this.fFilterName.setText(jobFilter.name);
      this.fFilterName.setEnabled(false);

      // Selection criteria
      if (jobFilter.selectionJobName != null)
      {
         this.fJobName.setText(jobFilter.selectionJobName);
      }
      if (jobFilter.selectionUserName != null)
      {
         this.fUserName.setText(jobFilter.selectionUserName);
      }
      if (jobFilter.selectionCurrentUserName != null)
      {
         this.fCurrentUser.setText(jobFilter.selectionCurrentUserName);
      }
      if (jobFilter.selectionJobQueue != null)
      {
         this.fJobQueue.setText(jobFilter.selectionJobQueue);
      }
      if (jobFilter.selectionSubsystem != null)
      {
         this.fSubSystem.setText(jobFilter.selectionSubsystem);
      }
      if (jobFilter.selectionJobQueueStatus != null)
      {
         // If the stored enum name is not among the combo items, indexOf gives -1 and the combo
         // stays unselected.
         this.fJobQueueStatus.select(this.fJobQueueStatus.indexOf(jobFilter.selectionJobQueueStatus.name()));
      }
      if (jobFilter.selectionJobType != null)
      {
         this.fJobType.select(this.fJobType.indexOf(jobFilter.selectionJobType.name()));
      }
      if (jobFilter.selectionStatus != null)
      {
         this.fJobStatus.select(this.fJobStatus.indexOf(jobFilter.selectionStatus.name()));
      }
   }

   /**
    * Validation runs before any field of the filter is written, so an error keeps the dialog open
    * and leaves an edited filter unchanged. The name checks apply only to new filters, because the
    * name field is disabled when editing; the duplicate lookup uses the untrimmed text.
    */
   @Override
   protected void okPressed()
   {
      // Validate filter data
      if (this.fJobFilter == null && StringUtils.isBlank(this.fFilterName.getText()))
      {
         setErrorMessage(Messages.ui_jobs_error_noname);
         return;
      }

      // Check for duplicate filter name
      if (this.fJobFilter == null && this.filterService.getJobFilterByName(this.fFilterName.getText()) != null)
      {
         setErrorMessage(Messages.ui_jobs_error_dupname);
         return;
      }

      // Fails when job name, job queue, user name, job type, job status and job queue status are
      // all blank; current user and subsystem alone do not count.
      if (!filterCriteriaSelected())
      {
         setErrorMessage(Messages.ui_jobs_error_noselection);
         return;
      }

      // In edit mode the injected filter object itself is changed in place and then passed to
      // updateJobFilter.
      JobFilter filter = this.fJobFilter == null ? new JobFilter() : this.fJobFilter;

      if (this.fJobFilter == null)
      {
         if (this.fConnection.getSelectionIndex() < 0)
         {
            setErrorMessage(Messages.common_noconnselected);
            return;
         }
         filter.name = this.fFilterName.getText();
         // A connection is selected here, because the check above returns when the index is -1.
         filter.connectionName = this.fConnection.getItem(this.fConnection.getSelectionIndex());
      }

      // Read selection criteria
      if (StringUtils.isNotBlank(this.fJobName.getText()))
      {
         // Each text criterion is stored uppercased but not trimmed, so qpadev0001 becomes
         // QPADEV0001. A blank field sets the criterion to null, so emptying a field while editing
         // removes that criterion.
         filter.selectionJobName = this.fJobName.getText().toUpperCase();
      }
      else
      {
         filter.selectionJobName = null;
      }

      if (StringUtils.isNotBlank(this.fJobQueue.getText()))
      {
         filter.selectionJobQueue = this.fJobQueue.getText().toUpperCase();
      }
      else
      {
         filter.selectionJobQueue = null;
      }

      if (StringUtils.isNotBlank(this.fSubSystem.getText()))
      {
         filter.selectionSubsystem = this.fSubSystem.getText().toUpperCase();
      }
      else
      {
         filter.selectionSubsystem = null;
      }

      if (StringUtils.isNotBlank(this.fUserName.getText()))
      {
         filter.selectionUserName = this.fUserName.getText().toUpperCase();
      }
      else
      {
         filter.selectionUserName = null;
      }

      if (StringUtils.isNotBlank(this.fCurrentUser.getText()))
      {
         filter.selectionCurrentUserName = this.fCurrentUser.getText().toUpperCase();
      }
      else
      {
         filter.selectionCurrentUserName = null;
      }

      if (StringUtils.isNotBlank(this.fJobType.getText()))
      {
         // The combo texts are enum names or empty, so valueOf only receives names it knows; for
         // example, selecting Batch gives JobType.Batch.
         filter.selectionJobType = JobFilter.JobType.valueOf(this.fJobType.getText());
      }
      else
      {
         filter.selectionJobType = null;
      }

      if (StringUtils.isNotBlank(this.fJobStatus.getText()))
      {
         filter.selectionStatus = JobFilter.JobStatus.valueOf(this.fJobStatus.getText());
      }
      else
      {
         filter.selectionStatus = null;
      }

      if (StringUtils.isNotBlank(this.fJobQueueStatus.getText()))
      {
         filter.selectionJobQueueStatus = JobFilter.JobQueueStatus.valueOf(this.fJobQueueStatus.getText());
      }
      else
      {
         filter.selectionJobQueueStatus = null;
      }

      // Create or update job-filter
      if (this.fJobFilter == null)
      {
         // A new filter is added and an edited one is updated; fFilter is set only after the
         // service call.
         this.filterService.addJobFilter(filter);
      }
      else
      {
         this.filterService.updateJobFilter(filter);
      }

      this.fFilter = filter;

      // The dialog closes only after the filter was saved; the early returns above keep it open
      // with the error shown.
      super.okPressed();
   }

   /**
    * Returns the saved filter after OK, or null before OK succeeds or after cancel.
    */
   public JobFilter getFilter()
   {
      return this.fFilter;
   }

   /**
    * Reports whether at least one of the counted criteria fields holds non-blank text; a read-only
    * combo with no selection yields empty text.
    */
   private boolean filterCriteriaSelected()
   {
      if (StringUtils.isNotBlank(this.fJobName.getText()))
      {
         return true;
      }

      if (StringUtils.isNotBlank(this.fJobQueue.getText()))
      {
         return true;
      }

      if (StringUtils.isNotBlank(this.fUserName.getText()))
      {
         return true;
      }

      if (StringUtils.isNotBlank(this.fJobType.getText()))
      {
         return true;
      }

      if (StringUtils.isNotBlank(this.fJobStatus.getText()))
      {
         return true;
      }

      if (StringUtils.isNotBlank(this.fJobQueueStatus.getText()))
      {
         return true;
      }

      return false;
   }

   /**
    * Packs the shell after the dialog area and buttons exist, so its size fits their preferred
    * sizes before initializeBounds adjusts it.
    */
   @Override
   protected Control createContents(Composite parent)
   {
      Control content = super.createContents(parent);
      // Size the shell to fit the created contents
      parent.pack();
      return content;
   }

   /*
    * Widens the dialog by 100 pixels and places it at the initial location
    */
   @Override
   protected void initializeBounds()
   {
      super.initializeBounds();
      Rectangle bounds = getShell().getBounds();
      // The location is computed from the packed size before widening, so the extra 100 pixels
      // extend to the right of that centered position.
      Point location = getInitialLocation(new Point(bounds.width, bounds.height));
      getShell().setBounds(location.x, location.y, bounds.width + 100, bounds.height);
   }

   /**
    * Returns the initial location to use for the dialog.
    */
   protected Point getInitialLocation(Point initialSize)
   {
      // Center on the parent shell, or on the primary monitor if there is no parent
      Composite parent = getShell().getParent();
      // The monitor is the parent's when there is a parent and the primary one otherwise; its
      // client area bounds the vertical position.
      Monitor monitor = getShell().getDisplay().getPrimaryMonitor();
      if (parent != null)
      {
         monitor = parent.getMonitor();
      }
      Rectangle monitorBounds = monitor.getClientArea();
      Point centerPoint;
      if (parent != null)
      {
         centerPoint = Geometry.centerPoint(parent.getBounds());
      }
      else
      {
         centerPoint = Geometry.centerPoint(monitorBounds);
      }

      // x centers the dialog horizontally on the anchor. y puts the top two thirds of the dialog
      // height above the anchor's center, so the dialog sits a little above center. y is clamped
      // so the bottom stays on the monitor where possible, and the top never goes above it, which
      // wins for tall dialogs. Example: client area y 0 and height 1000, parent center (800, 500),
      // size 600 by 300 gives x 500 and y max(0, min(300, 700)) = 300.
      return new Point(centerPoint.x - (initialSize.x / 2), Math.max(monitorBounds.y, Math.min(centerPoint.y - (initialSize.y * 2 / 3), monitorBounds.y + monitorBounds.height - initialSize.y)));
   }

   /**
    * Lets the user resize the shell; the grid data makes the input column grow with the width.
    */
   @Override
   protected boolean isResizable()
   {
      return true;
   }

   @Override
   public boolean close()
   {
      // Disposes the bold heading font while the label still exists, before super.close disposes
      // the widgets. The isDisposed check skips a font that was already released.
      if (!this.lblSelectionCriteria.getFont().isDisposed())
      {
         this.lblSelectionCriteria.getFont().dispose();
      }

      return super.close();
   }
}
