/*
 * Rebuilds a dynamic menu each time it is about to show, with one item per persisted request in
 * stored order. Each item is labelled "METHOD endpoint", bound to the select-request command, and
 * carries its HttpRequest in transient data under "request", the key ExecuteRequestHandler reads.
 * When nothing is stored, a single disabled placeholder item appears instead.
 */
package synetia.ui.rest;

import jakarta.inject.Inject;

import java.util.List;

import synetia.i18n.Messages;

import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;

public class RequestsMenuContribution
{
	
	private final String SELECT_REQUEST_COMMAND_ID = "synetia.ui.rest.command.select.request";
	
	@Inject
	private RequestPersistence persistence;
	
	@Inject
	private MApplication application;

	@Inject
	private EModelService modelService; // used for creating dynamic menu items
	
	@AboutToShow
	public void aboutToShow(List<MMenuElement> items, ESelectionService selectionService)
	{
		List<HttpRequest> requests = persistence.list();
		if (!requests.isEmpty())
		{
			// Looked up once and shared by every item; the result is null when the application
			// model has no command with this id.
			MCommand command = getCommandInstance(SELECT_REQUEST_COMMAND_ID);
			for (HttpRequest request : requests)
			{
				MHandledMenuItem dynamicItem = modelService.createModelElement(MHandledMenuItem.class);
				dynamicItem.setLabel(request.getMethod() + " " + request.getEndpoint());
				dynamicItem.setCommand(command);
				// The transient data key must stay "request" to match the lookup in
				// ExecuteRequestHandler.
				dynamicItem.getTransientData().put("request", request);
				items.add(dynamicItem);
			}
		}
		else
		{
			MDirectMenuItem item = createNoRequestsItem();
			items.add(item);
		}
	}
	
	/**
	 * Disabled so the placeholder is shown but cannot be triggered.
	 */
	private MDirectMenuItem createNoRequestsItem()
	{
		MDirectMenuItem item = MMenuFactory.INSTANCE.createDirectMenuItem();
		item.setLabel(Messages.rest_norequest);
		item.setEnabled(false);
		item.setVisible(true);
		return item;
	}
	
	/**
	 * Linear search over the application's commands by element id, returning the first match.
	 */
	private MCommand getCommandInstance(final String commandId)
	{
		List<MCommand> commands = application.getCommands();
		
		for (final MCommand command : commands)
		{
			if (command.getElementId().equals(commandId))
			{
				return command;
			}
		}
		return null;
	}
	
}
