/*
 * Single-method callback, usable as a lambda, for timer-driven panel updates.
 */
package t3.eldanex.gui.intellishell;

/**
 * Refreshes a panel on a timer; called on the timer's thread.
 */
interface PanelRefresher {
    void refreshPanel();
}
