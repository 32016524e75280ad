/*
 * Deletes the job filters in the active selection after the user confirms. canExecute enables the
 * command when any selected element is a JobFilter. execute asks for confirmation once, then
 * passes each JobFilter element to the filter service's removeJobFilter and skips any other
 * element.
 */
package synetia.ui.jobs;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;

import synetia.i18n.Messages;
import synetia.ui.api.IJobFilterService;
import synetia.ui.api.JobFilter;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class DeleteJobFilterHandler
{
   @Inject
   private IJobFilterService filterService;

   @CanExecute
   public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection)
   {
      // Scans the whole selection instead of stopping at the first match; a null or empty
      // selection disables the command.
      if ((selection != null) && !selection.isEmpty())
      {
         boolean atLeastOneJobFilterSelected = false;
         for (final Iterator<?> it = selection.iterator(); it.hasNext();)
         {
            final Object selectedElement = it.next();
            if (selectedElement instanceof JobFilter)
            {
               atLeastOneJobFilterSelected = true;
            }
         }

         return atLeastOneJobFilterSelected;
      }

      return false;
   }

   @Execute
   public void execute(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell, @Named(IServiceConstants.ACTIVE_SELECTION) IStructuredSelection selection)
   {
      Iterator<?> iterator = selection.iterator();

      // The confirmation appears only for a non-empty selection. hasNext does not advance the
      // iterator, so the loop below still sees the first element. Cancelling removes nothing.
      if (iterator.hasNext())
      {
         if (!MessageDialog.openConfirm(shell, Messages.ui_jobs_filter_delete_title, Messages.ui_jobs_filter_delete))
         {
            return;
         }
      }

      while (iterator.hasNext())
      {
         final Object selectedElement = iterator.next();
         if (selectedElement instanceof JobFilter)
         {
            this.filterService.removeJobFilter((JobFilter) selectedElement);
         }
      }
   }
}
