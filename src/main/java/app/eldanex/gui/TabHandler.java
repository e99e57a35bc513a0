/*
 * Single-method callback that opens a tab for a given tree node.
 */
package app.eldanex.gui;

/** Opens the tab that shows a tree node (a GridFS bucket, for example). */
@FunctionalInterface
interface TabHandler {

    void openTab(Object node);
}
