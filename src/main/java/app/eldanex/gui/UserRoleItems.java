/*
 * Keeps the Manage Users and Manage Roles menu widgets together so they can be passed as one value
 * and read back; it only stores them, and either may be null.
 */
package app.eldanex.gui;

import app.utils.gui.AcceleratorWidget;

/** The Manage Users and Manage Roles entries of the database menu (null when not licensed). */
final class UserRoleItems {

    private final AcceleratorWidget manageUsersItem;
    private final AcceleratorWidget manageRolesItem;

    UserRoleItems(AcceleratorWidget manageUsersItem, AcceleratorWidget manageRolesItem) {
        this.manageUsersItem = manageUsersItem;
        this.manageRolesItem = manageRolesItem;
    }

    AcceleratorWidget getManageUsersItem() {
        return manageUsersItem;
    }

    AcceleratorWidget getManageRolesItem() {
        return manageRolesItem;
    }
}
