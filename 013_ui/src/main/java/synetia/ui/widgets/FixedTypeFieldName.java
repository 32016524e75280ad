/*
 * Shows the fixed-format field name under the caret in a label. A position-changed event must
 * carry a Position as DATA and a LineType under "linetype"; the FieldNameMapper turns the type and
 * the column position.y into a name. A missing line type, a column with no name, or an
 * editor-closed event blanks the label.
 */
package synetia.ui.widgets;

import synetia.common.model.LineType;
import synetia.ui.api.Position;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class FixedTypeFieldName implements EventHandler {

  /**
   * One mapper per widget, filled in its constructor.
   */
  private FieldNameMapper mapper = new FieldNameMapper();
  private Label label;

  public FixedTypeFieldName(final Composite parent, final int style) {
    label = new Label(parent, style);
  }

  public FixedTypeFieldName setEventBroker(final IEventBroker eventBroker) {
    eventBroker.subscribe("synetia/ui/editor/position/changed", this);
    eventBroker.subscribe("synetia/ui/editor/closed", this);
    return this;
  }

  @Override
  public void handleEvent(final Event event) {
    if (event.getTopic().equals("synetia/ui/editor/position/changed")) {
      Position position = (Position) event.getProperty(IEventBroker.DATA);
      LineType type = (LineType) event.getProperty("linetype");
      if (type == null) {
        clearLabel();
        return;
      } else {
        updateLabel(type, position);
      }
    } else if (event.getTopic().equals("synetia/ui/editor/closed")) {
      clearLabel();
      return;
    }
  }

  private void clearLabel() {
    if (!label.isDisposed()) {
      label.setText("");
    }
  }

  private void updateLabel(final LineType type, final Position position) {
    // Example: on a Procedure line at y = 30 the column falls in a gap, so get returns null and
    // the label is cleared rather than keeping the old name.
    String name = mapper.get(type, position.y);
    if (name == null) {
      clearLabel();
    } else {
      if (!label.isDisposed()) {
        label.setText(name);
      }
    }
  }

  public Control getControl() {
    return label;
  }

  public void setLayoutData(final Object data) {
    label.setLayoutData(data);
  }

}
