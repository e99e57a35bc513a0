/*
 * The phases a copy reports; PhaseReporter shows FAILED with the error icon, IN_PROGRESS with the
 * working icon, and the rest with the info icon.
 */
package t3.eldanex.gui.progress;

/**
 * The state a copy reports to its progress entry.
 */
public enum CopyPhase {
    INFO,
    IN_PROGRESS,
    SUCCESS,
    FAILED
}
