package synetia.ui.handler;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * Reset the current perspective to its default layout
 */
public class ResetPerspectiveHandler
{
	@Inject
	protected EModelService modelService;

	@Execute
	public void execute(MWindow window)
	{
		// Resets only the perspective that is active in the given window.
		final MPerspective perspective = modelService.getActivePerspective(window);
		modelService.resetPerspectiveModel(perspective, window);
	}

}
