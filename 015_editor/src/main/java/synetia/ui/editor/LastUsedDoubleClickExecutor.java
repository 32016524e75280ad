/*
 * Opens a double-clicked source member or stream file with the editor command last used for it on
 * that connection. The bind methods keep the last-used-editor and log services and register this
 * executor with each double-click provider; the unbind methods clear them or deregister.
 * canExecute and execute share determineCommand, which looks up the command id stored for the
 * object's connection name and path. execute then runs that command with the path, the connection
 * name and a read-only flag of false.
 */
package synetia.ui.editor;

import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.services.api.IDoubleClickExecutor;
import synetia.services.api.IDoubleClickServiceProvider;
import synetia.services.api.ILastUsedEditorService;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.osgi.service.log.LogService;

public class LastUsedDoubleClickExecutor implements IDoubleClickExecutor
{
	private LogService logger;
	private ILastUsedEditorService lastUsedEditorService;

	void bindLastUsedEditorService(ILastUsedEditorService lastUsedEditorService)
	{
		this.lastUsedEditorService = lastUsedEditorService;
	}

	void unbindLastUsedEditorService(ILastUsedEditorService lastUsedEditorService)
	{
		this.lastUsedEditorService = null;
	}

	void bindLogService(LogService logger)
	{
		this.logger = logger;
	}

	void unbindLogService(LogService logger)
	{
		this.logger = null;
	}

	void bindDoubleClickProvider(IDoubleClickServiceProvider p)
	{
		p.register(this);
	}

	void unbindDoubleClickProvider(IDoubleClickServiceProvider p)
	{
		p.deregister(this);
	}

	@Override
	public void execute(Object obj, EHandlerService handlerService, ECommandService commandService)
	{
		// Any other object type is ignored without logging.
		if (obj instanceof SourceMember || obj instanceof StreamFile)
		{
			IRemoteObject sourceObject = (IRemoteObject) obj;

			Command command = determineCommand(sourceObject, commandService);
			if (command.isDefined())
			{
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("synetia.ui.editor.command.parameter.selection", sourceObject.getPath());
				parameters.put("synetia.ui.editor.command.parameter.connection", sourceObject.getConnection().getName());
				// The read-only flag is passed as the string false, so the source opens for
				// editing.
				parameters.put("synetia.ui.editor.command.parameter.readonly", Boolean.FALSE.toString());

				ParameterizedCommand cmd = commandService.createCommand(command.getId(), parameters);
				// The handler is run only if the handler service reports it can execute; otherwise
				// an error is logged.
				if (handlerService.canExecute(cmd))
				{
					logger.log(LogService.LOG_DEBUG, "Opening source " + sourceObject.getPath() + " with last used command " + command.getId());
					handlerService.executeHandler(cmd);
				}
				else
					logger.log(LogService.LOG_ERROR, "Cannot execute command open source member. Command Id: " + command.getId());
			}
			else
				logger.log(LogService.LOG_ERROR, "Command for opening source member is not defined. Command Id: " + command.getId());
		}
	}

	private Command determineCommand(IRemoteObject sourceObject, ECommandService commandService)
	{
		// The lookup key is the connection name plus the path; null means no editor command has
		// been recorded, and canExecute then returns false.
		String commandId = lastUsedEditorService.getCommandId(sourceObject.getConnection().getName(), sourceObject.getPath());
		if (commandId == null)
			return null;

		Command command = commandService.getCommand(commandId);
		return command;
	}

	@Override
	public boolean canExecute(ECommandService commandService, Object object)
	{
		if (!(object instanceof SourceMember) && !(object instanceof StreamFile))
			return false;

		Command command = determineCommand((IRemoteObject) object, commandService);
		if (command == null)
			return false;

		return command.isDefined();
	}

	@Override
	public Integer getRanking()
	{
		// Fixed ranking reported to the double-click service for this executor.
		return 1;
	}
}
