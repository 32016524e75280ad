/*
 * Adapts the open handler to source members and adds static helpers that open them through
 * commands. getCommandId picks an editor command from the content types registered for the member
 * and falls back to the default editor command. The static open runs that command with the member
 * path, connection name and read-only flag as parameters. The overrides build the URI, tooltip,
 * label and connection name that the base class uses to create and find editor parts.
 */
package synetia.ui.explorer.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.Commands;
import synetia.common.debug.Debug;
import synetia.common.model.ContentType;
import synetia.common.model.SourceMember;
import synetia.services.api.IContentTypeRegistry;
import synetia.ui.debug.Option;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;

/**
 * Abstract implementation to open a remote file in an editor
 */
public abstract class AbstractOpenMemberHandler extends AbstractOpenHandler<SourceMember>  {

	
    public static String getCommandId(SourceMember pSource, IContentTypeRegistry pContentTypeRegistry)
    {
		String commandId = null;
		
        List<ContentType> contentTypes = pContentTypeRegistry.getContentType(pSource);
	    // An empty list gives the default editor, one entry uses its own command, and several
	    // entries prefer one that is not the default editor.
	    if (contentTypes.isEmpty())
	    	commandId = Commands.OpenDefaultEditor.id();
	    else if (contentTypes.size() == 1)
	    	commandId = contentTypes.get(0).getCommandId();
	    else
	    	commandId = getNonDefaultCommandId(contentTypes);
        
        // Also covers a chosen content type whose command id is null.
        if (commandId == null)
        	commandId = Commands.OpenDefaultEditor.id();
        return commandId;
    }
	
    private static String getNonDefaultCommandId (List<ContentType> pContentTypes)
    {
    	// Returns the command of the first content type whose id differs from the default editor
    	// id, even if that command is null.
    	for (ContentType ct : pContentTypes)
	    	if (!ct.getId().equals("synetia.ui.editor.default"))
	    		return ct.getCommandId();
	    
	    // Reached only when every entry is the default type, and then the first entry's command is
	    // used; getCommandId never passes an empty list here.
	    if (pContentTypes.isEmpty())
	    	return null;
	    else
	    	return pContentTypes.get(0).getCommandId();
    }
	

    
    /**
     * Open the selected source member
     * @param pMember    Selected source member
     * @param pCommandId    Id of the command for the source type of the file to open. Used to determine editor for the source member.
     */
    public static void open(SourceMember pMember, String pCommandId, boolean pReadOnly, EHandlerService pHandlerService, ECommandService pCommandService, Debug logger)
    {
        Command openEditorCommand = pCommandService.getCommand(pCommandId);
        // An undefined command is logged and not run.
        if (openEditorCommand.isDefined())
        {
        	Map<String, Object> paramMap = new HashMap<String, Object>();
        	// All parameter values are strings; readonly is passed as "true" or "false".
        	paramMap.put("synetia.ui.editor.command.parameter.selection", pMember.getPath());
        	paramMap.put("synetia.ui.editor.command.parameter.connection", pMember.getConnection().getName());
        	paramMap.put("synetia.ui.editor.command.parameter.readonly", String.valueOf(pReadOnly));
        	
        	
        	ParameterizedCommand cmd = pCommandService.createCommand(pCommandId, paramMap);
        	// When canExecute fails, an error is logged and no handler runs.
        	if (pHandlerService.canExecute(cmd))
        		pHandlerService.executeHandler(cmd);
        	else
        		logger.error(Option.editors, "Cannot execute command open source member with command " + pCommandId + ". CanExecute check failed.");
        }
        else
        	logger.error(Option.editors, "Command for opening source member is not defined. Command Id: " + pCommandId);
    }

	@Override
	protected String composeInputUri(SourceMember pSource) {
		return "remotefile://" + encode(pSource.getConnection().getName()) + pSource.getPath();
	}

	@Override
	protected String createPartTooltip(SourceMember pSource) {
		return pSource.getConnection().getSystemName() + ":" + pSource.getPath();
	}

	@Override
	protected String createPartLabel(SourceMember pSource) {
		// The label is the member name and source type joined by a dot.
		return pSource.getName() + "." + pSource.getSourceType();
	}

	@Override
	protected String getConnectionName(SourceMember pSource) {
		return pSource.getConnection().getName();
	}


}
