/*
 * Operations that change which folders of the connection manager's tree are expanded.
 */
package app.utils.connman;

/**
 * Expands and collapses the folders of the connection manager's tree.
 */
public interface TreeExpander {

    /**
     * Back to the default state: only the top-level folder expanded.
     */
    void reset();

    void expandAll();

    void collapseAll();
}
