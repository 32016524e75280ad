/*
 * Opens a connection when it is double-clicked, by running the open-connection command. The bind
 * and unbind methods add this executor to an IDoubleClickServiceProvider and remove it again.
 * canExecute accepts only IConnection objects, and execute activates an OpenConnectionHandler
 * before running the command with the connection's name as its parameter.
 */
package synetia.ui.connection;

import java.util.HashMap;
import java.util.Map;

import synetia.common.Commands;
import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.services.api.IDoubleClickExecutor;
import synetia.services.api.IDoubleClickServiceProvider;
import synetia.ui.connection.handler.OpenConnectionHandler;
import synetia.ui.debug.Option;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;

public class ConnectionDoubleClickExecutor implements IDoubleClickExecutor {
	private Debug logger = Debug.getInstance();

	void bindDoubleClickProvider(IDoubleClickServiceProvider service) {
		service.register(this);
	}

	void unbindDoubleClickProvider(IDoubleClickServiceProvider service) {
		service.deregister(this);
	}

	@Override
	public void execute(Object obj, EHandlerService handlerService, ECommandService commandService) {
		if (obj instanceof IConnection) {
			Command command = commandService.getCommand(Commands.OpenConnection.id());
			// If the command id is not defined, nothing runs and only a debug message is logged.
			if (command.isDefined()) {
				// A new handler is activated on each double-click, before executeHandler, so the
				// command has an active handler when it runs.
				handlerService.activateHandler("synetia.ui.handler.openConnection", new OpenConnectionHandler());
				Map<String, Object> parameters = new HashMap<>();
				// The connection is passed by name, not as an object; e.g. a connection named
				// "DEV" arrives as the string "DEV".
				parameters.put("synetia.ui.command.openConnection.parameter.connection", ((IConnection) obj).getName());
				ParameterizedCommand cmd = commandService.createCommand(Commands.OpenConnection.id(), parameters);
				handlerService.executeHandler(cmd);
			} else {
				logger.debug(Option.lifeCycle, "Command for opening connection is not defined. Command Id: synetia.ui.handler.openConnection");
			}
		}
	}

	public boolean canExecute(ECommandService commandService, Object object) {
		return object instanceof IConnection;
	}

	public Integer getRanking() {
		return 1;
	}
}
