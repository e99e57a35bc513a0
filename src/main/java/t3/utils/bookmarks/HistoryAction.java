/*
 * Lists the UI origins of saved-query actions; the constants carry no data, only their names and
 * order.
 */
package t3.utils.bookmarks;

/**
 * Where a save, edit or new-query action on saved queries was started from, as reported in
 * telemetry.
 */
public enum HistoryAction {
    QUERY_SAVE_BUTTON,
    QUERY_SAVE_AS_BUTTON,
    QUERY_SAVE_UNSAVED_CHANGES,
    QUERY_HISTORY_SAVE_BUTTON,
    QUERY_HISTORY_SAVE_MENU,
    QUERIES_EDIT_BUTTON,
    QUERIES_CONTEXT_MENU,
    NEW_QUERY_BUTTON,
    NEW_QUERY_CONTEXT_MENU,
    KEYBOARD_SHORTCUT
}
