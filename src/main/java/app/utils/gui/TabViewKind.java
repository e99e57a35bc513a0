/*
 * The constant names match TabKind's, so converting one to the other needs valueOf(name()).
 */
package app.utils.gui;

/** Which view of a collection tab was last shown: the tab as a whole or its results tabs. */
public enum TabViewKind {
    TOP_LEVEL_TAB,
    RESULTS_TAB
}
