/*
 * Fills the "open with" style popup menu for a selected stream file, with one entry for each
 * content type the registry maps to that file. When the menu is about to show, the selection's
 * first element is checked, its content types are copied and sorted by name, and each one becomes
 * a handled menu item. Each item's command is looked up among the application model's commands
 * using the content type's IFS command id. If no content type matches, a single disabled
 * placeholder entry is added instead.
 */
package synetia.ui.explorer;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import synetia.common.model.ContentType;
import synetia.common.model.IRemoteObject;
import synetia.common.model.StreamFile;
import synetia.i18n.Messages;
import synetia.services.api.IContentTypeRegistry;

import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.IStructuredSelection;

public class OpenStreamFileWithMenuContribution
{

    @Inject
    private IContentTypeRegistry contentTypeRegistry;
    
    @Inject
    private MApplication application;

    @Inject
    private EModelService modelService;

    /**
     * Runs each time the menu is about to open. The framework passes in the items list, and
     * whatever is appended to it is what the menu shows; returning early leaves the menu with no
     * entries.
     */
    @AboutToShow
    public void aboutToShow(List<MMenuElement> items, ESelectionService selectionService)
    {
        Object selection = selectionService.getSelection();

        if (!(selection instanceof IStructuredSelection))
            return;

        IStructuredSelection ssel = (IStructuredSelection) selection;

        /*
         * Check for stream file model object
         */
        IRemoteObject object = (IRemoteObject) ssel.getFirstElement();
        // Only the first selected element is used. An empty selection gives a null first element,
        // which fails this test and returns.
        if (!(object instanceof StreamFile))
        {
            return;
        }

        /*
         * Cast selection
         */
        StreamFile streamFile = (StreamFile) object;

        /*
         * Find applicable content type(s)
         */
        List<ContentType> matchedContentTypes = contentTypeRegistry.getContentType(streamFile);

        // The matches are copied so that sorting reorders this local list rather than the list the
        // registry returned.
        List<ContentType> contentTypes = new LinkedList<ContentType>(matchedContentTypes);

        // sort by name
        Collections.sort(contentTypes, new Comparator<ContentType>()
        {
            @Override
            public int compare(ContentType ct1, ContentType ct2)
            {
                // String comparison is case-sensitive, so "Zeta" sorts before "alpha" because
                // uppercase letters have lower code points.
                return ct1.getName().compareTo(ct2.getName());
            }

        });

        if (contentTypes.isEmpty())
        {
            MDirectMenuItem item = createNoMappingMenuItem();
            items.add(item);

        }
        else
        {

            /*
             * Create the menu dynamically
             */
            for (ContentType contentType : contentTypes)
            {

                MHandledMenuItem dynamicItem = modelService.createModelElement(MHandledMenuItem.class);
                // Stream files use the IFS command id of the content type, and the command is
                // resolved against the application's registered commands.
                MCommand command = getCommandInstance(contentType.getIfsCommandId());
                dynamicItem.setLabel(contentType.getName() + " Editor");
                dynamicItem.setCommand(command);
                // The content type id is stored in the item's persisted state under "contentType",
                // so the item records which content type it was built for.
                dynamicItem.getPersistedState().put("contentType", contentType.getId());
                items.add(dynamicItem);
            }
        }
    }

    private MDirectMenuItem createNoMappingMenuItem()
    {
        MDirectMenuItem item = MMenuFactory.INSTANCE.createDirectMenuItem();
        item.setLabel(Messages.ui_explorer_noeditor);
        // The placeholder is visible but disabled, so the menu shows that no editor applies and
        // nothing can be triggered.
        item.setEnabled(false);
        item.setVisible(true);
        return item;
    }

    private MCommand getCommandInstance(String commandId)
    {
        List<MCommand> commands = application.getCommands();
        for (MCommand command : commands)
        {
            // The first command whose element id equals the given id is returned. If none matches,
            // null is returned and the menu item gets no command.
            if(command.getElementId().equals(commandId))
            {
                return command;
                
            }
        }
        return null;
    }

}
