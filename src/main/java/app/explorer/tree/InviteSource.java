/*
 * Wraps one invitation as a tree leaf and forwards the user's accept or decline choice to the
 * invitation service. The flag given at construction picks the shared-folder call or the
 * quick-share call. Review opens the review dialog on the main window.
 */
package app.explorer.tree;

import app.eldanex.gui.AppWindow;
import t3.sharing.Invitation;
import t3.sharing.invites.InviteService;
import t3.sharing.ui.InviteReviewDialog;
import t3.utils.gui.icons.IconKey;

/**
 * A pending invitation (to a shared folder or a quick-shared resource) in a resource tree.
 */
public class InviteSource extends ResourceItem implements InviteProvider {

    private final Invitation invitation;
    private final boolean sharedFolder;

    public InviteSource(Invitation invitation, boolean sharedFolder) {
        // The node label is the invitation's string form, fixed at construction.
        super(String.valueOf(invitation));
        this.invitation = invitation;
        this.sharedFolder = sharedFolder;
    }

    public Invitation getInvitation() {
        return invitation;
    }

    /** True for an invitation to a shared folder, false for a quick share. */
    public boolean isSharedFolder() {
        return sharedFolder;
    }

    @Override
    public void reviewInvite() {
        new InviteReviewDialog(AppWindow.getShell()).open();
    }

    @Override
    public void acceptInvite() {
        // Only shared-folder invitations are passed to the service here; for a quick share, the
        // call returns without effect.
        if (sharedFolder) {
            InviteService.INSTANCE.acceptSharedFolderInvitation(invitation);
        }
    }

    @Override
    public void declineInvite() {
        // Decline covers both kinds, each with its own service call.
        if (sharedFolder) {
            InviteService.INSTANCE.declineSharedFolderInvitation(invitation);
        } else {
            InviteService.INSTANCE.declineQuickShareInvitation(invitation);
        }
    }

    @Override
    public IconKey getIcon() {
        return IconKey.EldeRexAddFolder;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitInviteSource(this);
    }
}
