package app.utils.gui;

/**
 * The part of a results view the user works in last, which copy and keyboard actions apply to.
 */
public enum ActiveArea {
    /** The overview of the run (counts, options). */
    OVERVIEW,
    /** The compared documents of the selected results tab. */
    RESULTS_TAB
}
