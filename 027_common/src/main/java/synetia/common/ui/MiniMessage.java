package synetia.common.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A one-line hint that pops up next to a control and goes away by itself, e.g.
 * {@code MiniMessage.get(3000).above(table).open(text)}. Call on the UI thread.
 */
public class MiniMessage {

    private final int durationMillis;
    private Control control;

    private MiniMessage(int durationMillis) {
        this.durationMillis = durationMillis;
    }

    /** A message shown for the given time in milliseconds. */
    public static MiniMessage get(int durationMillis) {
        return new MiniMessage(durationMillis);
    }

    /** Shows the message just above the control's top left corner. */
    public MiniMessage above(Control control) {
        this.control = control;
        return this;
    }

    public void open(String message) {
        // Nothing is shown when above was not called or the control is gone.
        if (control == null || control.isDisposed()) {
            return;
        }
        // NO_FOCUS keeps the typing focus on the control. As a child of the control's shell, the
        // popup goes away with that shell. Each call opens a new popup.
        Shell popup = new Shell(control.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
        popup.setLayout(new FillLayout());
        popup.setBackground(popup.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        popup.setBackgroundMode(SWT.INHERIT_FORCE);
        Label label = new Label(popup, SWT.NONE);
        label.setForeground(popup.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        label.setText(message == null ? "" : message); //$NON-NLS-1$
        // A click on the text dismisses the popup before its time.
        label.addListener(SWT.MouseDown, e -> popup.dispose());
        Point size = popup.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        Point origin = control.toDisplay(0, 0);
        // The bottom edge sits at the control's top, e.g. control top at y=200 with a 20-pixel
        // popup gives y=180.
        popup.setBounds(origin.x, origin.y - size.y, size.x, size.y);
        popup.setVisible(true);
        // A negative duration is clamped to 0, so the popup closes on the next timer run.
        popup.getDisplay().timerExec(Math.max(durationMillis, 0), () -> {
            // The click handler or the parent shell may already have disposed it.
            if (!popup.isDisposed()) {
                popup.dispose();
            }
        });
    }
}
