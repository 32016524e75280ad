/*
 * Base for commands that bring a part into view by its element id. An existing part is activated;
 * otherwise one is created from its descriptor and shown. The two-argument show first picks a
 * target stack into fPartStack, and the one-argument show consumes it when it creates a part.
 */
package synetia.ui.handler.showview;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;

import synetia.common.debug.Debug;
import synetia.ui.api.ModelUtil;
import synetia.ui.debug.Option;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public abstract class ShowViewHandler {
	
	private Debug logger = Debug.getInstance();
	
	@Inject
	protected EPartService partService;
	
	@Inject
	protected EModelService modelService;
	
	@Inject
	protected MApplication application;

	/**
	 * Stack chosen by the two-argument show for the next created part; when null, the part service
	 * decides where the part goes.
	 */
	private MPartStack fPartStack;
	
	protected void show(String partId, String partStackId) {
		// The first stack with the given id is used; when there is none, ModelUtil supplies the
		// shared part stack.
		List<MPartStack> stacks = modelService.findElements(application, partStackId, MPartStack.class);
		if (!stacks.isEmpty()) {
			fPartStack = stacks.get(0);
		} else {
			fPartStack = ModelUtil.getSharedPartstack(modelService, application);
		}
		show(partId);
	}

	protected void show(String partId) {
		MPart part = getPart(partId);
		if (part == null) {
			part = partService.createPart(partId);
			// The stack is cleared after use, so a later call that names no stack does not reuse
			// it.
			if (fPartStack != null) {
				fPartStack.getChildren().add(part);
				fPartStack = null;
			}
			partService.showPart(part, EPartService.PartState.ACTIVATE);
		} else
			partService.activate(part);
	}

	/**
	 * Linear search by element id; an exception while listing parts is logged and treated as not
	 * found, so show creates a new part.
	 */
	private MPart getPart(String partId) {
		try {
			Collection<MPart> parts = partService.getParts();
			for (MPart part : parts) {
				if (part.getElementId().equals(partId))
					return part;
			}
		} catch (Exception e) {
			logger.error(Option.lifeCycle, e.getMessage(), e);
		}
		return null;
	}
}
