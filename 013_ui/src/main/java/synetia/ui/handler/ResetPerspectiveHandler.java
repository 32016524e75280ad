package synetia.ui.handler;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

/**
 * Reset the current perspective to its default layout
 */
public class ResetPerspectiveHandler
{
	@Inject
	protected EModelService modelService;

	@Execute
	public void execute(MWindow window, MApplication application, EPartService partService)
	{
		// Resets only the perspective that is active in the given window.
		final MPerspective perspective = modelService.getActivePerspective(window);
		modelService.resetPerspectiveModel(perspective, window);
		// resetPerspectiveModel only clears minimized stacks and detached windows; the default layout is
		// the perspective's snippet, so a fresh copy of it replaces the current perspective.
		final MPerspective fresh = perspective == null ? null
				: (MPerspective) modelService.cloneSnippet(application, perspective.getElementId(), window);
		if (fresh != null) {
			perspective.getParent().getChildren().add(fresh);
			partService.switchPerspective(fresh);
			modelService.removePerspectiveModel(perspective, window);
		}
	}

}
