package synetia.ui.console;

import jakarta.inject.Inject;

import java.util.List;

import synetia.i18n.Messages;

import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

/**
 * Fills the console menu with one entry per process that has produced output, or a single disabled
 * placeholder when none has.
 */
public class ConsoleInputContributionHandler {
	private final String CONSOLE_SWITCH_DOCUMENT = "synetia.ui.command.console.switch";

	@Inject
	private EModelService modelService;

	@Inject
	private MApplication application;

	@AboutToShow
	public void aboutToShow(MPart part, List<MMenuElement> items) {
		Object object = part.getObject();

		// The part may not be instantiated yet, in which case no items are added at all.
		if (object == null) {
			return;
		}

		// get a list of processes which get output to the console at the moment
		List<String> processes = ((ConsoleView) part.getObject()).getProcesses();
		if (processes.isEmpty() == false) {
			// May be null if the switch command is not registered in the application model; the
			// items then carry no command.
			MCommand command = this.getCommandInstance(CONSOLE_SWITCH_DOCUMENT);

			for (String process : processes) {
				// create a new MHandledMenuItem
				MHandledMenuItem dynamicItem = modelService.createModelElement(MHandledMenuItem.class);
				dynamicItem.setLabel(process);
				dynamicItem.setCommand(command);
				// The switch handler reads this "process" key to know which document to show.
				dynamicItem.getTransientData().put("process", process);

				items.add(dynamicItem);
			}
		} else {
			// add a disabled item when there is no existing console document
			MDirectMenuItem item = this.createEmptyMenuItem();
			items.add(item);
		}
	}

	/**
	 * Try to find the already added MCommand instance with the given commandId.
	 * Return null when nothing has been found.
	 */
	private MCommand getCommandInstance(String commandId) {
		List<MCommand> commands = application.getCommands();

		for (MCommand command : commands) {
			// Assumes every registered command has a non-null element id.
			if (command.getElementId().equals(commandId) == true) {
				return command;
			}
		}

		return null;
	}

	/**
	 * Create an empty but disabled menu entry.
	 */
	private MDirectMenuItem createEmptyMenuItem() {
		MDirectMenuItem item = MMenuFactory.INSTANCE.createDirectMenuItem();
		item.setLabel(Messages.ui_console_noprocess);
		item.setEnabled(false);
		item.setVisible(true);
		return item;
	}
}
