/*
 * Single-method interface for views that reload their shown content on request.
 */
package t3.eldanex.gui.intellishell;

/**
 * A view whose content can be read again.
 */
interface Refreshable {
    void refresh();
}
