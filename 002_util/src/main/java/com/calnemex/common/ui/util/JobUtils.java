package com.calnemex.common.ui.util;

import com.calnemex.common.util.StatusJob;

import org.eclipse.swt.widgets.Display;

/**
 * The JobUtils class provides a method to wait for a job to complete. If called 
 * within the GUI thread, the thread does not block. 
 */
public class JobUtils {

    private JobUtils() {}

    /**
     * Waits for the job to complete. If the job is called in the GUI thread, the thread
     * does not block. 
     * 
     * @param statusJob The StatusJob to wait for.
     */
    public static StatusJob waitForJob(StatusJob statusJob) {
        // Polls until the job reports done. On the display thread, pending UI events are pumped
        // instead of sleeping so the UI stays responsive. Any other thread checks every 500 ms.
        while (!statusJob.isJobDone()) {
            if (Thread.currentThread() == Display.getDefault().getThread()) {
                while (Display.getDefault().readAndDispatch());
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt is only printed and the loop goes on waiting, so interruption
                    // never ends the wait early.
                    e.printStackTrace();
                }
            }
        }
        return statusJob;
    }
}
