/*
 * Builds the feedback dialog through dependency injection and opens it each time the command runs.
 */
package synetia.ui.handler;

import jakarta.inject.Inject;

import synetia.ui.dialog.FeedbackDialog;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * This handler opens the feedback dialog.
 *
 */
public class FeedbackHandler
{
  @Inject
  private IEclipseContext context;

  @Execute
  public void execute()
  {
    // Making the dialog with the handler's context lets the dialog's own injected fields resolve
    // from the same services.
    FeedbackDialog feedbackDialog = ContextInjectionFactory.make(FeedbackDialog.class, context);
    feedbackDialog.open();
  }

}
