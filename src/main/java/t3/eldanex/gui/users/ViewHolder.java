/*
 * A mutable box whose one RolesPanel field stays null until someone assigns it.
 */
package t3.eldanex.gui.users;

/**
 * Holds the roles view a dialog shows, so its controls can act on it.
 */
class ViewHolder {

    RolesPanel view;
}
