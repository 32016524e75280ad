/*
 * Builds the recently edited menu each time it is about to show. It first looks up the open
 * command in the application model by its id. It then adds one handled item per URI from the saved
 * resource store. Each item is labelled with the full file path and carries the connection name
 * and member path as transient data. If the list is still empty afterwards, a single disabled item
 * says there is nothing to open.
 */
package synetia.ui.handler;

import jakarta.inject.Inject;

import java.util.List;

import synetia.common.EditorInputUriUtil;
import synetia.i18n.Messages;
import synetia.services.api.ISavedResourceStore;

import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;

/**
 * The recently edited menu: one item per saved resource of {@link ISavedResourceStore}, running the
 * open recently edited command with the connection and path in the item's transient data.
 */
public class RecentlyEditedMenuContribution
{
  private static final String COMMAND_ID = "synetia.ui.command.openRecentlyEdited"; //$NON-NLS-1$

  @Inject
  private MApplication application;
  @Inject
  private ISavedResourceStore savedResourceStore;

  @AboutToShow
  public void aboutToShow(List<MMenuElement> items)
  {
    MCommand command = null;
    // The loop does not stop at a match, so the last command with this id is used; if none
    // matches, command stays null.
    for (MCommand c : application.getCommands())
    {
      if (COMMAND_ID.equals(c.getElementId()))
      {
        command = c;
      }
    }
    for (String uri : savedResourceStore.list())
    {
      MHandledMenuItem item = MMenuFactory.INSTANCE.createHandledMenuItem();
      item.setLabel(EditorInputUriUtil.getFullFilePath(uri));
      item.setCommand(command);
      item.getTransientData().put("connection", EditorInputUriUtil.getConnectionName(uri)); //$NON-NLS-1$
      item.getTransientData().put("path", EditorInputUriUtil.getMemberPath(uri)); //$NON-NLS-1$
      items.add(item);
    }
    if (items.isEmpty())
    {
      MDirectMenuItem item = MMenuFactory.INSTANCE.createDirectMenuItem();
      item.setLabel(Messages.ui_recently_none);
      item.setEnabled(false);
      items.add(item);
    }
  }
}
