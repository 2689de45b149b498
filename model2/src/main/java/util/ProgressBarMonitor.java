/*
 * Pairs a Swing progress bar with a stop flag that a running task polls between its steps.
 */
package util;

import javax.swing.JProgressBar;

/**
 * The progress of a long task: the task sets the bar's range and value and checks getInterrupt
 * between its steps, stopping once it is set.
 */
public class ProgressBarMonitor {

    /**
     * Volatile, so a task polling on another thread sees the flag once it is set.
     */
    private volatile boolean interrupt = false;
    private final JProgressBar jProgressBar = new JProgressBar();

    /** @return the bar showing the task's progress */
    public JProgressBar getProgressBar() {
        return jProgressBar;
    }

    /** @return true once the task is asked to stop */
    public boolean getInterrupt() {
        return interrupt;
    }
}
