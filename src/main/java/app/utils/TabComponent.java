/*
 * Lets outside code ask a tab whether replacing its content would lose edits; by default a tab
 * reports none.
 */
package app.utils;

/**
 * A tab whose content can be replaced from outside (e.g. by an AI helper answer); it says whether it holds edits
 * that replacing would lose.
 */
public interface TabComponent {

    /** True while the tab holds edits that weren't saved. */
    default boolean isUnsaved() {
        return false;
    }
}
