/*
 * Opens a source member or stream file on double-click by running the editor command that belongs
 * to a subclass's content type. The bind and unbind methods inject the content-type registry and
 * the log service, and they register or deregister this executor with the double-click provider.
 * Both `canExecute` and `execute` go through `determineCommand`, which takes the command id for
 * members and the IFS command id for stream files. `execute` passes the object's path, its
 * connection name and a read-only flag to the command and runs it only when the handler service
 * accepts it. The registry and logger must be bound before either method is called.
 */
package synetia.ui.editor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.model.ContentType;
import synetia.common.model.IRemoteObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.services.api.IContentTypeRegistry;
import synetia.services.api.IDoubleClickExecutor;
import synetia.services.api.IDoubleClickServiceProvider;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.osgi.service.log.LogService;

public abstract class AbstractDoubleClickExecutor implements IDoubleClickExecutor {

    /**
     * Set to null on unbind, yet `execute` logs through it without a check, so it must stay bound
     * while commands run.
     */
    protected LogService logger;
    protected IContentTypeRegistry contentTypeRegistry;

    public void bindContentTypeRegistry(IContentTypeRegistry registry) {
        this.contentTypeRegistry = registry;
    }

    public void unbindContentTypeRegistry(IContentTypeRegistry registry) {
        this.contentTypeRegistry = null;
    }

    public void bindLogService(LogService logger) {
        this.logger = logger;
    }

    public void unbindLogService(LogService logger) {
        this.logger = null;
    }

    public void bindDoubleClickProvider(IDoubleClickServiceProvider service) {
        // Registers this executor with the provider so that it takes part in double-click
        // handling.
        service.register(this);
    }

    public void unbindDoubleClickProvider(IDoubleClickServiceProvider service) {
        service.deregister(this);
    }

    /**
     * This method tells the handler service which command should be executed.
     */
    @Override
    public void execute(Object obj, EHandlerService handlerService, ECommandService commandService) {
        // Any other kind of object is ignored without logging.
        if(obj instanceof SourceMember || obj instanceof StreamFile) {
            IRemoteObject sourceObject = (IRemoteObject)obj;
            org.eclipse.core.commands.Command command = determineCommand(sourceObject, commandService);

            // no matching content type, nothing to open
            if(command == null) {
                return;
            }

            if(command.isDefined()) {
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("synetia.ui.editor.command.parameter.selection", sourceObject.getPath());
                parameters.put("synetia.ui.editor.command.parameter.connection", sourceObject.getConnection().getName());
                // Read-only is always passed as false, so a double-click opens the object for
                // editing.
                parameters.put("synetia.ui.editor.command.parameter.readonly", Boolean.FALSE.toString());
                ParameterizedCommand cmd = commandService.createCommand(command.getId(), parameters);

                // A rejected command is logged as an error rather than thrown.
                if(handlerService.canExecute(cmd)) {
                    logger.log(LogService.LOG_DEBUG, "Opening source " + sourceObject.getPath() + " with the command " + command.getId());
                    handlerService.executeHandler(cmd);
                } else {
                    logger.log(LogService.LOG_ERROR, "Cannot execute command open source member. Command Id: " + command.getId());
                }
            } else {
                logger.log(LogService.LOG_ERROR, "Command for opening source member is not defined. Command Id: " + command.getId());
            }
        }
    }

    /**
     * The first content type whose id equals `getContentTypeId()` decides the result; the method
     * returns null when no type matches or the matching type has no id for the object's kind.
     */
    private Command determineCommand(IRemoteObject sourceObject, ECommandService commandService) {
        String commandId = null;
        List<ContentType> contentTypes = contentTypeRegistry.getContentType(sourceObject);

        for(ContentType ct : contentTypes) {
            if(ct.getId().equals(getContentTypeId())) {
                if(sourceObject instanceof SourceMember) {
                    commandId = ct.getCommandId();
                } else if (sourceObject instanceof StreamFile) {
                    commandId = ct.getIfsCommandId();
                } else {
                    break;
                }
                // Stops after the first match, so later content types with the same id are never
                // consulted.
                break;
            }
        }

        if(commandId == null) {
            return null;
        }

        // The returned command may be undefined; callers check `isDefined` before using it.
        org.eclipse.core.commands.Command command = commandService.getCommand(commandId);

        return command;
    }

    /**
     * Extensions for opening a source member must determine if the given object can be handled here.
     * It is the extension's responsibility to determine if the content type allows opening the
     * member and if the selected object is a source member or a stream file.
     */
    @Override
    public boolean canExecute(ECommandService commandService, Object object) {
        if(object instanceof SourceMember || object instanceof StreamFile) {
            Command command = determineCommand((IRemoteObject) object, commandService);

            if(command == null) {
                return false;
            }

            // A command id that names no defined command makes the object unhandled here.
            return command.isDefined();
        }

        return false;
    }

    /**
     * Returns the unique identifier of a content type the service is for.
     */
    protected abstract String getContentTypeId();

    @Override
    public Integer getRanking() {
        // Every subclass reports 10 unless it overrides this method.
        return 10;
    }

}
