/*
 * Actions that the tree's menus call on a pending invitation node.
 */
package app.explorer.tree;

/**
 * A pending invitation shown in a resource tree, which the user can review, accept or decline.
 */
public interface InviteProvider {

    void reviewInvite();

    void acceptInvite();

    void declineInvite();
}
