/*
 * Immutable wrapper that holds one Invitation as a table row. toString gives the invitation's
 * text, or "null" when there is none.
 */
package elderex.access.ui;

import t3.sharing.Invitation;

/**
 * One row of the {@link InvitationsViewer}: a pending invitation to a shared folder.
 */
final class ResultsPanel2 {

    private final Invitation invitation;

    ResultsPanel2(Invitation invitation) {
        this.invitation = invitation;
    }

    Invitation getInvitation() {
        return invitation;
    }

    @Override
    public String toString() {
        return String.valueOf(invitation);
    }
}
