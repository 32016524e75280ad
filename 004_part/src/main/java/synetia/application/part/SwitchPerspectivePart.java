package synetia.application.part;

import jakarta.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.osgi.service.event.Event;

public class SwitchPerspectivePart {

  private static final String PERS_STACK = "synetia.application.perspectiveStack"; //$NON-NLS-1$
	
  private static final String INITIAL_PERSPECTIVE_ID = "synetia.perspective"; //$NON-NLS-1$

  // Once the application has started, clones the initial perspective snippet into the perspective stack and shows it
  @Inject
  @Optional
  public void switchToStartPerspective(@UIEventTopic("org/eclipse/e4/ui/LifeCycle/appStartupComplete") final Event event, final EPartService partService, final EModelService modelService, final MApplication application, final MWindow window) {
	  final MPerspectiveStack pstack = (MPerspectiveStack)modelService.find(PERS_STACK, application);
	  // A workbench restored from the workspace holds the perspective already; only a start from
	  // Application.e4xmi clones the snippet. A null clone (no snippet with this id) would be added
	  // as-is and then passed to switchPerspective.
	  MPerspective mainPerspective = (MPerspective)modelService.find(INITIAL_PERSPECTIVE_ID, pstack);
	  if (mainPerspective == null) {
	    mainPerspective = (MPerspective)modelService.cloneSnippet(application, INITIAL_PERSPECTIVE_ID, window);
	    // The clone must be added to the stack before switching, because switchPerspective can only
	    // show a perspective that is already in the model.
	    pstack.getChildren().add(mainPerspective);
	  }
	  partService.switchPerspective(mainPerspective);
  }

}
