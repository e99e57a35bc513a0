package t3.utils.progress;

/**
 * How a {@link ProgressJob} counts its progress.
 */
public enum ProgressMode {
    /** As the steps it reports itself. */
    PROGRESS_AS_REPORTED,
    /** As the number of its child jobs that have ended, out of all its children. */
    PROGRESS_AS_NUM_OF_FINISHED_CHILDREN
}
