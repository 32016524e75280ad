/*
 * Shows the Markdown cheat sheet, reusing one already in the model or creating a new part in the
 * right-hand stack, then activating it.
 */
package synetia.ui.editor.markdown.handler;

import jakarta.inject.Inject;

import synetia.i18n.Messages;
import synetia.ui.editor.markdown.CheatSheet;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class ShowCheatSheetHandler {

	@Inject
	private MApplication application;

	@Inject
	private EPartService partService;

	@Inject
	private EModelService modelService;

	@Execute
	public void execute() {
		MPart part = getVisibleCheatSheet();

		if (part == null) {
			part = createPart();
		}

		// Activation brings the found or newly added part to the front and gives it focus.
		part = partService.showPart(part, EPartService.PartState.ACTIVATE);
	}

	// retrieve visible cheat sheet
	private MPart getVisibleCheatSheet() {
		// The first part whose created object is a CheatSheet wins; parts not yet rendered have no
		// object and are passed over.
		for (MPart part : partService.getParts()) {
			if ((part.getObject() != null) && (part.getObject() instanceof CheatSheet)) {
				return part;
			}
		}

		return null;
	}

	private MPart createPart() {
		String partDescriptorId = "synetia.ui.editor.markdown.partdescriptor.cheatsheet"; //$NON-NLS-1$
		String contributionURI = "bundleclass://synetia.ui.editor.markdown/synetia.ui.editor.markdown.CheatSheet"; //$NON-NLS-1$

		// A part built from a descriptor has no container yet, so it is added to a stack below
		// before being shown.
		MPart part = partService.createPart(partDescriptorId);

		part.setLabel(Messages.markdown_cheatsheet_part_title);
		part.setContributionURI(contributionURI);

		// remove the part from the model once it is hidden
		part.getTags().add("removeOnHide");

		// The stack is looked up by the id synetia.right in the application model, and the cast
		// expects that element to be a part stack.
		MPartStack partStack = (MPartStack) modelService.find("synetia.right", application);
		partStack.getChildren().add(part);

		return part;
	}
}
