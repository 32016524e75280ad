/*
 * Shows the editor caret position as "x : y" in a label it creates. Once setEventBroker subscribes
 * it, each position-changed event writes the Position found in the event's DATA property, and an
 * editor-closed event blanks the label. getControl and setLayoutData let the caller place the
 * label.
 */
package synetia.ui.widgets;

import synetia.ui.api.Position;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class EditorPositionControl implements EventHandler {

  private CLabel label;

  public EditorPositionControl(final Composite parent, final int style) {
    label = new CLabel(parent, style);
  }

  public EditorPositionControl setEventBroker(final IEventBroker eventBroker) {
    // Until this runs no event reaches handleEvent, so the label stays empty.
    eventBroker.subscribe("synetia/ui/editor/position/changed", this);
    eventBroker.subscribe("synetia/ui/editor/closed", this);
    return this;
  }

  public void setLayoutData(final Object data) {
    label.setLayoutData(data);
  }

  public void dispose() {
  }

  public Control getControl() {
    return label;
  }

  @Override
  public void handleEvent(final Event event) {
    if (event.getTopic().equals("synetia/ui/editor/position/changed")) {
      Position position = (Position) event.getProperty(IEventBroker.DATA);
      updateLabel(position);
    } else if (event.getTopic().equals("synetia/ui/editor/closed")) {
      clearLabel();
      return;
    }
  }

  private void clearLabel() {
    // Events can arrive after the widget is disposed, and setText on a disposed SWT widget throws,
    // so both updates check first.
    if (!label.isDisposed()) {
      label.setText("");
    }
  }

  private void updateLabel(final Position position) {
    if (!label.isDisposed()) {
      label.setText(position.x + " : " + position.y);
    }
  }

}
