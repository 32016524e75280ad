/*
 * Fills the "surround with" menu each time it is about to show, but only while the selection is a
 * TextSelection. Each surround-with template becomes a handled item bound to the insert-snippet
 * command and carries its Template in transient data. The item's icon shows whether the template's
 * code uses the line-selection variable. When the service returns no templates, a single disabled
 * placeholder item is added instead. Commands are found by scanning the application model's
 * command list for a matching element id.
 */
package synetia.ui.editor.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Iterator;
import java.util.List;

import synetia.i18n.Messages;
import synetia.ui.api.IEditor;
import synetia.ui.editor.ITemplateService;
import synetia.ui.editor.Template;

import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.text.TextSelection;

public class SurroundWithMenuContribution {

	private static final String TEMPLATE_SELECTION_VARIABLE = "${line_selection}";

	@Inject
	private MApplication application;

	@Inject
	private EModelService modelService;

	@Inject
	private ITemplateService templateService;

	/**
	 * Adds the already installed templates. If no templates are available, an appropriate message is displayed.
	 * 
	 * @param items
	 *            the menu items
	 * @param selectionService
	 *            the selection service
	 * @param part
	 *            the active part
	 */
	@AboutToShow
	public void aboutToShow(List<MMenuElement> items, ESelectionService selectionService,
			@Named("e4ActivePart") MPart part) {
		Object selection = selectionService.getSelection();
		// For any other selection type, no items are contributed at all, not even the placeholder.
		if (!(selection instanceof TextSelection)) {
			return;
		}
		List<Template> templates = templateService.getSurroundWithTemplates(null);
		if (!templates.isEmpty()) {
			IEditor editor = (IEditor) part.getObject();
			for (Template template : templates) {
				MHandledMenuItem dynamicItem = modelService
						.createModelElement(MHandledMenuItem.class);
				// The lookup repeats for every template. If no command has this id, null is set
				// and the item has no command.
				MCommand command = getCommandInstance("synetia.ui.editor.command.insertsnippet");
				dynamicItem.setLabel(template.getName());
				dynamicItem.setCommand(command);
				// Templates containing ${line_selection} get the row icon, and all others get the
				// word icon.
				if (containsLineSelection(template)) {
					dynamicItem.setIconURI("platform:/plugin/synetia.images/icons/selection-row.png");
				} else {
					dynamicItem.setIconURI("platform:/plugin/synetia.images/icons/selection-word.png");
				}
				// The command's handler receives the chosen Template through the "template"
				// transient data key rather than through the persisted model.
				dynamicItem.getTransientData().put("template", template);
				// we do not allow to change something in readonly
				dynamicItem.setEnabled(!editor.isReadOnly());
				items.add(dynamicItem);
			}
		} else {
			MDirectMenuItem item = createNoMappingMenuItem();
			items.add(item);
		}
	}

	private boolean containsLineSelection(Template template) {
		return template.getCode().contains(TEMPLATE_SELECTION_VARIABLE);
	}

	private MDirectMenuItem createNoMappingMenuItem() {
		MDirectMenuItem item = MMenuFactory.INSTANCE.createDirectMenuItem();
		item.setLabel(Messages.editor_handler_surroundwith_notemplates);
		item.setEnabled(false);
		item.setVisible(true);
		return item;
	}

	private MCommand getCommandInstance(String id) {
		List<MCommand> commands = application.getCommands();
		for (Iterator<MCommand> iter = commands.iterator(); iter.hasNext();) {
			MCommand command = iter.next();
			// The scan is linear, and the first command with an equal element id is returned.
			if (command.getElementId().equals(id)) {
				return command;
			}
		}
		return null;
	}
}
