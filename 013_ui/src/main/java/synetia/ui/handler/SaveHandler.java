/*
 * Enables the save command only for a dirty active part, and saves that part through the part
 * service.
 */
package synetia.ui.handler;

import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Saves the active part (the editors' {@code @Persist} method).
 */
public class SaveHandler
{
  @CanExecute
  public boolean canExecute(@Optional @Named(IServiceConstants.ACTIVE_PART) MPart part)
  {
    // The Optional injection gives null when no part is active, which disables the command just as
    // a clean part does.
    return part != null && part.isDirty();
  }

  @Execute
  public void execute(EPartService partService, @Named(IServiceConstants.ACTIVE_PART) MPart part)
  {
    // false saves without asking the user to confirm.
    partService.savePart(part, false);
  }
}
