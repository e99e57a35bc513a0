/*
 * Implemented by RolesPanel, whose refresh reads the roles on a background thread and returns at
 * once.
 */
package t3.eldanex.gui.users;

/**
 * A view that reads its content from the server again.
 */
interface RefreshableView {

    void refresh();
}
