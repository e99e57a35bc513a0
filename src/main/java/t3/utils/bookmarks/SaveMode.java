/*
 * Three save choices, SAVE, SAVE_AS and CANCEL, with no data or behaviour attached.
 */
package t3.utils.bookmarks;

public enum SaveMode {
    SAVE,
    SAVE_AS,
    CANCEL
}
