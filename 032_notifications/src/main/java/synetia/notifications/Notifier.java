/*
 * Builds small borderless popups on the SWT display thread, whichever thread calls notify. Each
 * popup is added to the shared OPEN list. relayout then positions every open popup from the
 * current placement, stacking them by their heights. A popup closes on a mouse click or when its
 * timer fires. Its dispose listener frees its bold font, takes it out of OPEN and lays out the
 * others again, so the remaining ones close the gap.
 */
package synetia.notifications;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Small popup notifications that close themselves after a while or on a click. They may be sent
 * from any thread. Where they appear is set by {@link #setPlacement(Placement)} (the preference
 * {@code synetia.notifications.position}); several open ones stack.
 */
public final class Notifier {

    public enum Type {
        INFO, WARN, ERROR
    }

    /** Where a notification appears: centred, or at the bottom centre, of the screen or window. */
    public enum Placement {
        SCREEN_CENTER, SCREEN_BOTTOM, WINDOW_BOTTOM, WINDOW_CENTER
    }

    /**
     * The default duration is in milliseconds, as timerExec expects.
     */
    private static final int DEFAULT_DURATION = 5000;
    /**
     * WIDTH is the width hint for computeSize; the height then follows from the wrapped message.
     */
    private static final int WIDTH = 360;
    /**
     * GAP is the number of pixels between stacked popups, and also their distance from the bottom
     * edge.
     */
    private static final int GAP = 8;

    /**
     * This field is volatile because setPlacement may run on any thread while relayout reads it on
     * the UI thread.
     */
    private static volatile Placement placement = Placement.WINDOW_BOTTOM;

    /** Open notifications, oldest first; touched on the UI thread only. */
    private static final List<Shell> OPEN = new ArrayList<>();

    private Notifier() {}

    public static void setPlacement(Placement newPlacement) {
        // A null placement resets to the default. Open popups keep their place until the next
        // relayout, that is, until a popup opens or closes.
        placement = newPlacement == null ? Placement.WINDOW_BOTTOM : newPlacement;
    }

    public static void info(String title, String message) {
        notify(null, title, message, Type.INFO, false, DEFAULT_DURATION);
    }

    public static void warn(String title, String message) {
        notify(null, title, message, Type.WARN, false, DEFAULT_DURATION);
    }

    public static void error(String title, String message) {
        notify(null, title, message, Type.ERROR, false, DEFAULT_DURATION);
    }

    /**
     * Shows a notification.
     *
     * @param shell the window it belongs to, or null for the active one
     * @param sticky true keeps it open until clicked, false closes it after {@code durationMillis}
     */
    public static void notify(Shell shell, String title, String message, Type type, boolean sticky,
            int durationMillis) {
        // If the shell is null or disposed, the default display is used. If that display is
        // disposed too, nothing is shown.
        Display display = shell != null && !shell.isDisposed() ? shell.getDisplay() : Display.getDefault();
        if (display.isDisposed()) {
            return;
        }
        Runnable show = () -> open(display, shell, title, message, type, sticky, durationMillis);
        // SWT widgets may only be created on the display's thread, so other threads queue the work
        // with asyncExec and return at once.
        if (display.getThread() == Thread.currentThread()) {
            show.run();
        } else {
            display.asyncExec(show);
        }
    }

    private static void open(Display display, Shell shell, String title, String message, Type type,
            boolean sticky, int durationMillis) {
        // The shell is checked again here because it may have been disposed while the call waited
        // in the asyncExec queue.
        Shell owner = shell != null && !shell.isDisposed() ? shell : findOwner(display);
        int style = SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS | SWT.BORDER;
        Shell popup = owner != null ? new Shell(owner, style) : new Shell(display, style);
        // The owner, which may be null, is stored on the popup so that area() can find the window
        // again on every relayout.
        popup.setData("synetia.notifications.owner", owner);
        popup.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        // With INHERIT_FORCE, the labels take the popup's info background.
        popup.setBackgroundMode(SWT.INHERIT_FORCE);
        popup.setLayout(new GridLayout(2, false));

        Label icon = new Label(popup, SWT.NONE);
        icon.setImage(display.getSystemImage(type == Type.ERROR ? SWT.ICON_ERROR
                : type == Type.WARN ? SWT.ICON_WARNING : SWT.ICON_INFORMATION));
        // The icon spans two grid rows, so the title and the message both sit to its right.
        icon.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 2));

        Label titleLabel = new Label(popup, SWT.NONE);
        titleLabel.setText(title == null ? "" : title);
        // The bold font is built from the label's font data. A Font created with new must be
        // disposed, which the Dispose listener below does.
        FontData[] fontData = titleLabel.getFont().getFontData();
        for (FontData fd : fontData) {
            fd.setStyle(SWT.BOLD);
        }
        Font bold = new Font(display, fontData);
        titleLabel.setFont(bold);
        titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label messageLabel = new Label(popup, SWT.WRAP);
        messageLabel.setText(message == null ? "" : message);
        messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        for (Control c : popup.getChildren()) {
            c.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        }
        // Mouse events go to the control under the pointer, so each child label needs its own
        // listener for a click anywhere to close the popup.
        Listener close = e -> popup.dispose();
        popup.addListener(SWT.MouseDown, close);
        for (Control c : popup.getChildren()) {
            c.addListener(SWT.MouseDown, close);
        }
        // Every way a popup ends (a click, the timer, or disposal of its owner shell, which
        // disposes child shells) passes through this listener. That keeps OPEN and the stacking in
        // step.
        popup.addListener(SWT.Dispose, e -> {
            bold.dispose();
            OPEN.remove(popup);
            relayout();
        });

        popup.setSize(popup.computeSize(WIDTH, SWT.DEFAULT));
        // The popup is added and placed before it is made visible, so it never shows at the
        // default location.
        OPEN.add(popup);
        relayout();
        popup.setVisible(true);
        if (!sticky) {
            // A negative duration is clamped to 0. The timer checks for disposal because a click
            // may already have closed the popup.
            display.timerExec(Math.max(durationMillis, 0), () -> {
                if (!popup.isDisposed()) {
                    popup.dispose();
                }
            });
        }
    }

    /** The active window, else the first visible window that is not a notification. */
    private static Shell findOwner(Display display) {
        Shell active = display.getActiveShell();
        // Open notifications are skipped so that a popup never becomes the owner of another one.
        if (active != null && !OPEN.contains(active)) {
            return active;
        }
        for (Shell s : display.getShells()) {
            if (s.isVisible() && !OPEN.contains(s)) {
                return s;
            }
        }
        return null;
    }

    /** Places every open notification; later ones stack above (bottom) or below (centre) earlier ones. */
    private static void relayout() {
        // Placement is read once, so every popup in one pass uses the same placement even if
        // setPlacement runs meanwhile.
        Placement p = placement;
        int offset = 0;
        for (Shell popup : OPEN) {
            if (popup.isDisposed()) {
                continue;
            }
            Rectangle area = area(popup, p);
            Point size = popup.getSize();
            // The popup is centred horizontally. For example, with an area at x 0 and width 1920
            // and a popup 360 wide, x = 0 + (1920 - 360) / 2 = 780.
            int x = area.x + (area.width - size.x) / 2;
            int y;
            if (p == Placement.SCREEN_BOTTOM || p == Placement.WINDOW_BOTTOM) {
                // At the bottom, the popup height is 80 in an area from y 0 with height 1080. The
                // first popup gets y = 1080 - 8 - 80 - 0 = 992, and the second gets offset 88 and
                // y = 904. In the centre, the same popups get y 500, then 588.
                y = area.y + area.height - GAP - size.y - offset;
            } else {
                y = area.y + (area.height - size.y) / 2 + offset;
            }
            popup.setLocation(x, y);
            // Disposed popups are skipped before this line, so they add no offset.
            offset += size.y + GAP;
        }
    }

    private static Rectangle area(Shell popup, Placement p) {
        Object owner = popup.getData("synetia.notifications.owner");
        Shell window = owner instanceof Shell && !((Shell) owner).isDisposed() ? (Shell) owner : null;
        // Window placements use the owner's bounds. Screen placements, or a popup without a live
        // owner, use the client area of the owner's monitor, or else of the primary monitor.
        if (window != null && (p == Placement.WINDOW_BOTTOM || p == Placement.WINDOW_CENTER)) {
            return window.getBounds();
        }
        Monitor monitor = window != null ? window.getMonitor() : popup.getDisplay().getPrimaryMonitor();
        return monitor.getClientArea();
    }
}
