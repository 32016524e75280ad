/*
 * Fills the recent-scripts menu each time it is about to show. Each path from
 * RecentScriptsListService becomes a menu item bound to the open-script command, labelled with the
 * file name, with the full path as tooltip and under "path" in its transient data for
 * OpenScriptHandler. When the list is empty, a single disabled item with the no-scripts message is
 * added instead.
 */
package synetia.ui.editor.script.handler;

import jakarta.inject.Inject;

import java.util.List;

import synetia.i18n.Messages;
import synetia.ui.editor.script.RecentScriptsListService;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.e4.ui.di.AboutToShow;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MHandledMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuElement;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;

/**
 * Recent scripts used in the Script Editor.
 */
public class RecentScriptContributionHandler {

  /**
   * Must equal the element id of the open command in the application model, or getCommandInstance
   * finds nothing.
   */
  private final String OPEN_COMMAND_ID = "synetia.ui.editor.script.command.open";

  @Inject
  private MApplication application;

  @Inject
  private EModelService modelService;

  @Inject
  private RecentScriptsListService recentScriptService;

  @AboutToShow
  public void aboutToShow(List<MMenuElement> items, ESelectionService selectionService) {

    final List<String> scriptFilePaths = recentScriptService.get();
    if (!scriptFilePaths.isEmpty()) {
      MHandledMenuItem dynamicItem;
      // Looked up once and shared by all items; it is null when no command has that id.
      MCommand command = getCommandInstance(OPEN_COMMAND_ID);
      for (String filePath : scriptFilePaths) {
        dynamicItem = modelService.createModelElement(MHandledMenuItem.class);
        // getName keeps only the last path segment, so "scripts/tool.js" is shown as "tool.js".
        dynamicItem.setLabel(FilenameUtils.getName(filePath));
        dynamicItem.setCommand(command);
        dynamicItem.getTransientData().put("path", filePath);
        dynamicItem.setTooltip(filePath);
        items.add(dynamicItem);
      }
    } else {
      MDirectMenuItem item = createNoScriptsItem();
      items.add(item);
    }    
  }

  private MCommand getCommandInstance(String commandId) {
      final List<MCommand> commands = application.getCommands();
      for (MCommand c : commands) {
          // An exact string comparison; the first command with a matching id wins.
          if (c.getElementId().equals(commandId)) {
              return c;
          }
      }
      return null;
  }

  private MDirectMenuItem createNoScriptsItem() {
    MDirectMenuItem item = MMenuFactory.INSTANCE.createDirectMenuItem();
    item.setLabel(Messages.editor_script_noscripts);
    item.setEnabled(false);
    item.setVisible(true);
    return item;
  }
}
