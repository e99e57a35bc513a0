/*
 * Lists the kinds of editor tab that report their kind to the window; only one kind exists.
 */
package app.utils;

/**
 * The kinds of editor tab that report their kind to the window (saved sessions, menus).
 */
public enum TabType {
    SQL_TAB
}
