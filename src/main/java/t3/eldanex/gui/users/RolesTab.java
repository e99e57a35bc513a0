package t3.eldanex.gui.users;

/**
 * Implemented by the role management view of a database; the main window sets up its menus for it
 * as for user management.
 */
public interface RolesTab {
}
