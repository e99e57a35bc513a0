package t3.utils.progress;

/**
 * How a {@link Progress} describes itself in the operations list.
 */
public enum ProgressOptions {
    /** The title ends with the steps done, e.g. "Copy Collection - (1/3)". */
    PROGRESS_IN_TITLE,
    /** No "Done" message when it completes. */
    NO_DONE_MESSAGE_IN_DESCRIPTION,
    /** No "n of m" message while it progresses. */
    NO_PROGRESS_MESSAGE_IN_DESCRIPTION,
    /** The subtitle ends with the steps done. */
    ADD_PROGRESS_AT_END
}
