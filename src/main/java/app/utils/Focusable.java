/*
 * Marks a tab's content as able to take the keyboard focus.
 */
package app.utils;

/**
 * A tab content that can take the keyboard focus when its tab is selected.
 */
public interface Focusable {

    boolean setFocus();
}
