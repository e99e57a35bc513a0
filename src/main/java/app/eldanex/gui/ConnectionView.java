/*
 * Lets menu code query and toggle a tab's AI helper without knowing the tab's class.
 */
package app.eldanex.gui;

/**
 * A tab on a connection that carries its own (legacy) AI helper, which the Collection menu can
 * show or hide.
 */
public interface ConnectionView {

    boolean isAiHelperOpen();

    /** Shows the helper when hidden, hides it when shown. */
    void refreshAiHelperLayout();
}
