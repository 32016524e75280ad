/*
 * Fills a dynamic menu just before it opens, adding one handled item per stored user action,
 * sorted by name. An action is kept only if it fits the current tree selection. Each item points
 * at the command found by id in the application model and carries its UserAction in transient data
 * under "useraction". If no actions exist, or none fit the selection, a single disabled
 * placeholder item is added instead.
 */
package synetia.ui.explorer;

import jakarta.inject.Inject;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import synetia.common.model.Library;
import synetia.common.model.QSYSObject;
import synetia.common.model.SourceMember;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.ui.useraction.IUserActionStore;
import synetia.ui.useraction.UserAction;

import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.TreeSelection;

public class UserActionMenuContribution
{

    private final String USER_ACTION_COMMAND_ID = "synetia.ui.command.useraction";
    @Inject
    private IUserActionStore userActionStore;
    @Inject
    private MApplication application;
    @Inject
    private EModelService modelService;

    
    @AboutToShow
    public void aboutToShow(List<MMenuElement> items, ESelectionService selectionService)
    {
        List<UserAction> userActions = userActionStore.list();
        
        // Sorts the list returned by the store in place. String.compareTo is case-sensitive, so
        // upper-case names come first.
        Collections.sort(userActions, new Comparator<UserAction>() {

            @Override
            public int compare(UserAction ua1, UserAction ua2)
            {
                return ua1.getName().compareTo(ua2.getName());
                
            }
        });

        
        if(!userActions.isEmpty())
        {
            // Requires the selection service to hold a TreeSelection; any other selection type
            // fails with a ClassCastException at this cast.
            TreeSelection selection = (TreeSelection) selectionService.getSelection();

            // Looked up once and shared by every item created in the loop.
            MCommand command = getCommandInstance(USER_ACTION_COMMAND_ID);
            for(UserAction userAction : userActions)
            {
                if(!isActionValidForSelection(userAction, selection))
                {
                    continue;
                }

                MHandledMenuItem dynamicItem = modelService.createModelElement(MHandledMenuItem.class);
                // Label is "Name (Description)", e.g. "Compile (Build member)"; the description
                // also becomes the tooltip.
                dynamicItem.setLabel(MessageFormat.format("{0} ({1})", userAction.getName(), userAction.getDescription()));
                dynamicItem.setCommand(command);
                // The chosen action travels with the menu item in transient data rather than as a
                // command parameter.
                dynamicItem.getTransientData().put("useraction", userAction); //$NON-NLS-1$
                dynamicItem.setTooltip(userAction.getDescription());
                items.add(dynamicItem);
            }

            // The check is on the whole list, so the placeholder appears only when nothing at all
            // ended up in the menu.
            if(items.isEmpty())
            {
                MDirectMenuItem item = createNoUserActionsItem();
                items.add(item);
            }
        } else
        {
            MDirectMenuItem item = createNoUserActionsItem();
            items.add(item);
        }
    }

    /**
     * Checks whether the user action applies to the selected elements
     * 
     * @param pUserAction
     *            user action to check
     * @param pSelection
     *            current tree selection
     * @return true if the action can be shown for the selection
     */
    private boolean isActionValidForSelection(UserAction pUserAction, TreeSelection pSelection)
    {
        // Apart from valid-for-all actions, the first selected element that matches a branch
        // decides the result. E.g. selection [member, library] with an action valid only for
        // libraries returns false at the member. Elements matching no branch, such as a QSYSObject
        // for an action not valid for objects, are skipped. An empty selection returns false.
        if(pUserAction.isValidForAll())
        {
            return true;
        }
        Object selection;
        for(Iterator iterator = pSelection.iterator(); iterator.hasNext();)
        {
            selection = iterator.next();
            if(selection instanceof SourceMember && pUserAction.isValidForMember())
            {
                return true;
            } else if(selection instanceof SourceMember && !pUserAction.isValidForMember())
            {
                return false;
            } else if(selection instanceof Library && pUserAction.isValidForLibrary())
            {
                return true;
            } else if(selection instanceof Library && !pUserAction.isValidForLibrary())
            {
                return false;
            } else if(selection instanceof QSYSObject && pUserAction.isValidForObject())
            {
                return true;
            } else if(selection instanceof StreamFile && pUserAction.isValidForIFS())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This method creates a "dummy" menu item stating that no user actions were defined
     * 
     * @return menu item
     */
    private MDirectMenuItem createNoUserActionsItem()
    {
        // The placeholder is disabled but visible, so the menu shows an explanation instead of
        // opening empty.
        MDirectMenuItem item = MMenuFactory.INSTANCE.createDirectMenuItem();
        item.setLabel(Messages.ui_explorer_nouseraction);
        item.setEnabled(false);
        item.setVisible(true);
        return item;
    }

    /**
     * Loads an {@link MCommand} instance from application model for the given command's id
     * 
     * @param commandId
     *            command id to look for
     * @return Command instance, or null if none was found
     */
    private MCommand getCommandInstance(String commandId)
    {
        // Linear search by element id; the first command with a matching id wins.
        List<MCommand> commands = application.getCommands();
        for(Iterator iterator = commands.iterator(); iterator.hasNext();)
        {
            MCommand command = (MCommand) iterator.next();
            if(command.getElementId().equals(commandId))
            {
                return command;
            }
        }
        return null;
    }

}
