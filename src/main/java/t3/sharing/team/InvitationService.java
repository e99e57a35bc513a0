/*
 * Singleton enum that passes invitation reads and answers straight to FolderRepository. A false
 * result from accept or decline becomes a logged warning rather than an exception.
 */
package t3.sharing.team;

import java.util.List;

import org.pmw.tinylog.Logger;

import sharing.model.FolderRepository;
import t3.sharing.Invitation;

/**
 * Answers invitations to shared folders through the Team Sharing service. An accepted folder
 * reaches the folder cache through the service's notification.
 */
public enum InvitationService {
    INSTANCE;

    /** The pending invitations of the signed-in user. */
    public List<Invitation> getEldeRexFolderInvitations() {
        // Returned as is; InviteService copies the list and catches runtime failures from this
        // call.
        return FolderRepository.getInvitations();
    }

    public void acceptSharedFolderInvitation(Invitation invitation) {
        // Only the invitation's id is sent. The folder name is used for the log message alone.
        if (!FolderRepository.acceptInvitation(invitation.getId())) {
            Logger.warn("The invitation to shared folder {} could not be accepted", invitation.getFolderName());
        }
    }

    public void declineSharedFolderInvitation(Invitation invitation) {
        if (!FolderRepository.declineInvitation(invitation.getId())) {
            Logger.warn("The invitation to shared folder {} could not be declined", invitation.getFolderName());
        }
    }
}
