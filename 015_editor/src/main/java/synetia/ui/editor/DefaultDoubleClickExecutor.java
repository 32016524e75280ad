package synetia.ui.editor;

import java.util.HashMap;
import java.util.Map;

import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.services.api.IDoubleClickExecutor;
import synetia.services.api.IDoubleClickServiceProvider;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.osgi.service.log.LogService;

/**
 * Opens source members and non-directory stream files on double click by running the matching
 * open-with-default command.
 */
public class DefaultDoubleClickExecutor implements IDoubleClickExecutor {

	private LogService logger;
	
	/**
	 * Set and cleared by the OSGi service binding; execute logs through it without a null check,
	 * so it must be bound before execute runs.
	 */
	void bindLogService(LogService logger) { this.logger = logger; }
	void unbindLogService(LogService logger) { this.logger = null; }
	
	/**
	 * Registers this executor with every double-click provider bound to it, and deregisters on
	 * unbind.
	 */
	public void bindDoubleClickProvider(IDoubleClickServiceProvider service) {
		service.register(this);
	}

	public void unbindDoubleClickProvider(IDoubleClickServiceProvider service) {
		service.deregister(this);
	}
	
	
	@Override
	public void execute(Object obj, EHandlerService handlerService, ECommandService commandService) {
		if (obj instanceof SourceMember || obj instanceof StreamFile) {
			
			IRemoteObject source = (IRemoteObject)obj;
			
			
			//if this is a streamfile that is not a directory ... run the command
			if (obj instanceof StreamFile && ((StreamFile) obj).isDirectory()) {
				
			} else {
				
				
				// Only SourceMember and StreamFile reach this point, so determineCommand always
				// picks a command id.
				Command cmd = determineCommand(source, commandService);
				
				// get the resolved command
				if (cmd.isDefined()) {
					
					// set the parameters
					Map<String, Object> parameters = new HashMap<>();
					// The handler reads the object path and the connection name from these
					// parameter ids; readonly is always "false" on double click.
					parameters.put("synetia.ui.editor.command.parameter.selection", source.getPath());
					parameters.put("synetia.ui.editor.command.parameter.connection", source.getConnection().getName());
					parameters.put("synetia.ui.editor.command.parameter.readonly", Boolean.FALSE.toString());
					ParameterizedCommand pCommand = commandService.createCommand(cmd.getId(), parameters);
					
					// execute the command if a handler can run it
					if (handlerService.canExecute(pCommand)) {
						logger.log(LogService.LOG_DEBUG, "Opening source " + source.getPath() + " with the command " + cmd.getId());
						handlerService.executeHandler(pCommand);
					} else {
						logger.log(LogService.LOG_ERROR, "Cannot execute command open source member. Command Id: " + cmd.getId());
					}
				} else {
					logger.log(LogService.LOG_ERROR, "Command for opening source member is not defined. Command Id: " + cmd.getId()) ;
				}
				
			}
		}
	}

	/**
	 * Determines the correct command to execute based on the source type
	 * @param sourceObject
	 * @param commandService
	 * @return the command
	 */
	private Command determineCommand(IRemoteObject sourceObject, ECommandService commandService) {
		// determine the correct command to execute
		String commandId = null;
		if (sourceObject instanceof SourceMember) {
			commandId = "synetia.ui.editor.command.open.with.default"; 
		}  else if (sourceObject instanceof StreamFile) {
			commandId = "synetia.ui.editor.command.ifs.open.with.default";
		}

		// get the registered command (nothing more)
		Command cmd = commandService.getCommand(commandId);
		return cmd;
	}
	
	
	
	@Override
	public boolean canExecute(ECommandService commandService, Object object) {
		if (object instanceof SourceMember || object instanceof StreamFile) {
			
			//if this is a streamfile that is not a directory ... run the command
			if (object instanceof StreamFile && ((StreamFile) object).isDirectory()) {
				return false;
			}
			
			// Same directory and command rules as execute, so the provider only offers objects
			// that execute would open.
			Command cmd = determineCommand((IRemoteObject) object, commandService);
			
			return cmd.isDefined();
		}
		return false;
	}


	/**
	 * The value 100 is the default ranking returned to the double-click provider.
	 */
	@Override
	public Integer getRanking() {
		return 100; // default ranking
	}


	

}
