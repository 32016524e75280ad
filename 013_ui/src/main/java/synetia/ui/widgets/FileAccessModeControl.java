/*
 * Shows in a label whether the focused editor is read only. After setEventBroker subscribes it, a
 * focus-gained event reads the IEditor from the event's DATA property and writes the matching Mode
 * description. Focus-lost and editor-closed events both blank the label, so text appears only
 * between a focus gain and the next loss or close.
 */
package synetia.ui.widgets;

import synetia.ui.api.IEditor;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class FileAccessModeControl implements EventHandler {

  private CLabel label;

  /**
   * Each constant carries the literal text put on the label.
   */
  private enum Mode {
    Editable("Editable"),
    Readonly("Read only");

    private final String description;

    private Mode(final String description) {
      this.description = description;
    }

    String description() {
      return description;
    }
  }

  public FileAccessModeControl(final Composite parent, final int style) {
    label = new CLabel(parent, style);
  }

  public FileAccessModeControl setEventBroker(final IEventBroker eventBroker) {
    eventBroker.subscribe("synetia/ui/editor/closed", this);
    eventBroker.subscribe("synetia/ui/editor/focus/gained", this);
    eventBroker.subscribe("synetia/ui/editor/focus/lost", this);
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
    if (event.getTopic().equals("synetia/ui/editor/focus/gained")) {
      IEditor editor = (IEditor) event.getProperty(IEventBroker.DATA);
      // The DATA property must be an IEditor: any other object makes this cast throw
      // ClassCastException, and a missing one leads to a NullPointerException.
      updateLabel(editor.isReadOnly() ? Mode.Readonly : Mode.Editable);
    } else if (event.getTopic().equals("synetia/ui/editor/focus/lost")) {
      clearLabel();
      return;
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

  private void updateLabel(final Mode mode) {
    if (!label.isDisposed()) {
      label.setText(mode.description());
    }
  }

}
