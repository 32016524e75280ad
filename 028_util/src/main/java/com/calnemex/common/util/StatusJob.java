package com.calnemex.common.util;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * A job that records when it has finished, so a caller can poll {@link #isJobDone()} and then read
 * its result with {@link #getResult()}.
 */
public abstract class StatusJob extends Job {

    /**
     * Volatile because the listener runs on job threads while callers poll from another thread.
     */
    private volatile boolean jobDone;

    protected StatusJob(String name) {
        super(name);
        addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void scheduled(IJobChangeEvent event) {
                // Reset on every scheduling, so a rerun reads false until that run ends.
                jobDone = false;
            }

            @Override
            public void done(IJobChangeEvent event) {
                // Runs for every result, including cancel and error.
                jobDone = true;
            }
        });
    }

    /** True once the last scheduled run has ended, whatever its result. */
    public boolean isJobDone() {
        return jobDone;
    }
}
