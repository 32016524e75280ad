/*
 * Static helpers that search the e4 application model, one finding the part stack in the editor
 * area and one finding a command by id. Both return null when nothing matches.
 */
package synetia.ui.api;

import java.util.Iterator;
import java.util.List;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.commands.MCommand;
import org.eclipse.e4.ui.model.application.ui.advanced.MArea;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class ModelUtil {

  public static MPartStack getSharedPartstack(EModelService modelService, MApplication application) {
    // Only the first matching area is searched, and its first MPartStack child is returned.
    List<MArea> areas = modelService.findElements(application, "org.eclipse.ui.editorss", MArea.class);
    if (areas != null && !areas.isEmpty()) {
      for (Iterator iter = areas.get(0).getChildren().iterator(); iter.hasNext();) {
        Object o = iter.next();
        if (o instanceof MPartStack) {
          return (MPartStack)o;
        }
      }
    }
    return null;
  }
  
  /**
   * Linear search over the application's commands; the element id must match exactly, and null is
   * returned when none does.
   */
  public static MCommand getCommand(String sCommandId, MApplication application) {
    List<MCommand> commands = application.getCommands();
    for (Iterator<MCommand> iter = commands.iterator(); iter.hasNext();) {
      MCommand cmd = iter.next();
      if (cmd.getElementId().equals(sCommandId)) {
        return cmd;
      }
    }
    return null;
  }
  
}
