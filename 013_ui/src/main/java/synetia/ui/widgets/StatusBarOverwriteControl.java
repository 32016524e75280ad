/*
 * Label that shows whether the active editor is in overwrite or insert mode, kept current through
 * event broker topics. A mode-change event carries the new mode as a Boolean. A focus event reads
 * the mode from the focused remote editor. An editor-closed event blanks the text. Each update is
 * skipped once the label is disposed.
 */
package synetia.ui.widgets;

import synetia.i18n.Messages;
import synetia.ui.api.IRemoteEditor;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class StatusBarOverwriteControl implements EventHandler {

	private CLabel label;

	public StatusBarOverwriteControl(Composite parent, int flags) {
		label = new CLabel(parent, flags);
	}

	/**
	 * Subscribes this handler to all three topics and returns this, so it can be chained onto the
	 * constructor call.
	 */
	public StatusBarOverwriteControl setEventBroker(IEventBroker eventBroker) {
		eventBroker.subscribe("synetia/ui/editor/overwrite/changed", this);
		eventBroker.subscribe("synetia/ui/editor/focus/gained", this);
		eventBroker.subscribe("synetia/ui/editor/closed", this);
		return this;
	}
	
	public void setLayoutData(Object data) {
		label.setLayoutData(data);
	}
	
	public void dispose() {

	}

	public Control getControl() {
		return label;
	}

	@Override
	public void handleEvent(Event event) {
		if (event.getTopic().equals("synetia/ui/editor/overwrite/changed")) {
			// The event data is used as a Boolean, where true means overwrite mode.
			Boolean overwriteMode = (Boolean) event.getProperty(IEventBroker.DATA);
			updateLabel(overwriteMode);
		} else if (event.getTopic().equals("synetia/ui/editor/focus/gained")) {
			Object data = event.getProperty(IEventBroker.DATA);
			// Focus events whose data is not an IRemoteEditor leave the label unchanged.
			if (data instanceof IRemoteEditor) {
				updateLabel(((IRemoteEditor) data).isOverwriteMode());
			}

		} else if (event.getTopic().equals("synetia/ui/editor/closed")) {
			clearLabel();
		}
	}
	
	private void clearLabel() {
		// Broker events can still arrive after the widget is gone, so text is set only while the
		// label exists.
		if(!label.isDisposed())
			label.setText("");
	}

	/**
	 * true shows the overwrite message and false shows the insert message.
	 */
	private void updateLabel(Boolean overwriteMode) {
		if(!label.isDisposed())
			label.setText(overwriteMode ? Messages.ui_statusbar_overwrite : Messages.ui_statusbar_insert);
	}
}
