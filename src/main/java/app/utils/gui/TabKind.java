/*
 * Has two constants with the same names as TabViewKind's, but the two enums are distinct types and
 * not interchangeable.
 */
package app.utils.gui;

/**
 * Where the keyboard focus is inside a collection tab: on the main tab itself or inside its
 * results tabs (Result, Query Code, Explain), which decides what tab switching does.
 */
public enum TabKind {
    TOP_LEVEL_TAB,
    RESULTS_TAB
}
