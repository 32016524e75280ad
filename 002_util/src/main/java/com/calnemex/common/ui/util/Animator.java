package com.calnemex.common.ui.util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.PlatformUI;

/**
 * The Animator class changes the icon of a button at a given time period. 
 */
public class Animator {

    private Button fButton;
    private List<Image> fIcons;
    private Image fOriginalImage;
    private Timer fTimer;

    /** The time period in milliseconds */
    private int fPeriod;

    private int fCounter;
    private boolean fIsCancelled;
    private boolean fIsRunning;

    /**
     * Constructor.
     * 
     * @param button The button to animate.
     * @param icons The icons to be used.
     * @param period The time period in milliseconds.
     */
    public Animator(Button button, List<Image> icons, int period) {
        if (button == null) {
            throw new IllegalArgumentException("The button widget is null.");
        }
        if (icons == null) {
            throw new IllegalArgumentException("The icons list is null.");
        }
        if (icons.isEmpty()) {
            throw new IllegalArgumentException("The icons list is empty.");
        }
        if (period <= 0) {
            throw new IllegalArgumentException("The period is 0 or less seconds.");
        }
        fButton = button;
        fIcons = icons;
        fPeriod = period;
        fOriginalImage = fButton.getImage();
    }

    /**
     * Starts the animation.
     * 
     * @return The Animator object.
     */
    public Animator start() {
        fCounter = 0;
        fIsRunning = true;
        fIsCancelled = false;
        fTimer = new Timer();
        // Runs on a background timer thread at fixed delay, so every widget access goes through
        // the display thread via syncExec.
        fTimer.schedule(new TimerTask() {
            public void run() {
                /* start over from the first icon when all icons have been displayed */
                if (fCounter >= fIcons.size()) {
                    fCounter = 0;
                    return;
                }
                PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
                    // Stop may already have run by the time this queued runnable executes; the
                    // flag keeps a late tick from overwriting the restored image.
                    if (!fIsCancelled && !fButton.isDisposed()) {
                        Image icon = fIcons.get(fCounter);
                        if (!icon.isDisposed()) {
                            fButton.setImage(icon);
                        }
                    }
                    // Advances even when cancelled or disposed, so the index still moves past
                    // skipped icons.
                    fCounter++;
                });
            }
        }, 0, fPeriod);
        return this;
    }

    /**
     * Stops the animation and revert to the original button icon.
     * 
     * @return The Animator object.
     */
    public Animator stop() {
        // Set before cancelling so any runnable already queued on the display sees it.
        fIsCancelled = true;
        if (fTimer != null) {
            fTimer.cancel();
        }
        fIsRunning = false;
        // Must be called on the display thread, since it touches the button directly.
        if (!fButton.isDisposed() && !fOriginalImage.isDisposed()) {
            fButton.setImage(fOriginalImage);
        }
        return this;
    }

    public boolean isRunning() {
        return fIsRunning;
    }
}
