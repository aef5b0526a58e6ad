/*
 * Progress sink for long tasks: init sets the total, perform adds finished units, and done or
 * cancel ends the task.
 */
package com.hp.eos.android.view;

/**
 * Told how far a long task (a download, an install) has got.
 */
public interface ProgressMonitor {
    /** The task has maxValue units. */
    void init(long maxValue);

    /** The task has maxValue units, of which initValue are done already. */
    void init(long maxValue, long initValue);

    /** step more units are done; returns how many are done. */
    long perform(long step);

    /**
     * The task finished with all its units.
     */
    void done();

    void cancel();
}
