/*
 * Opens JobFilterDialog in edit mode for the first selected element when that element is a
 * JobFilter.
 */
package synetia.ui.jobs;

import jakarta.inject.Named;

import synetia.ui.api.JobFilter;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class EditJobFilterDialogHandler
{
   @CanExecute
   public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection)
   {
      // Only the first element is checked; any other selected elements are ignored.
      if ((selection != null) && !selection.isEmpty())
      {
         Object firstElement = selection.getFirstElement();
         if (firstElement instanceof JobFilter)
         {
            return true;
         }
      }

      return false;
   }

   @Execute
   public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, IEclipseContext context, @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection)
   {
      JobFilter jobFilter = (JobFilter) selection.getFirstElement();

      // The filter goes into a child context so the dialog's optional JobFilter constructor
      // parameter receives it, which switches the dialog to edit mode, without setting JobFilter
      // in the handler's own context.
      IEclipseContext subContext = context.createChild();
      subContext.set(JobFilter.class, jobFilter);

      JobFilterDialog dialog = ContextInjectionFactory.make(JobFilterDialog.class, subContext);
      dialog.open();
   }
}
