/*
 * Singleton enum that fronts two kinds of pending invitation. Shared-folder invitations are read
 * and answered through InvitationService, while quick-share invitations are held in a local list.
 * Every change made through it runs fireChanged, which calls each registered listener
 * synchronously on the calling thread. Both lists are copy-on-write, so listeners may add or
 * remove themselves or read invitations while being notified. The getters hand out copies that
 * callers may change freely.
 */
package t3.sharing.invites;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import t3.sharing.Invitation;
import t3.sharing.team.InvitationService;

/**
 * The invitations waiting for an answer: to shared folders (answered through the team-sharing
 * service) and quick shares of single resources (kept here until answered). Listeners are told
 * whenever the pending invitations change.
 */
public enum InviteService {

    INSTANCE;

    /**
     * Quick shares live only in this in-memory list, so they are gone once the program exits.
     */
    private final List<Invitation> quickShareInvitations = new CopyOnWriteArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /** The pending invitations to shared folders. */
    public List<Invitation> getSharedFolderInvitations() {
        try {
            // The result is copied so callers can modify it. Any runtime failure in the lookup is
            // logged and reported as no invitations instead of propagating.
            return new ArrayList<>(InvitationService.INSTANCE.getEldeRexFolderInvitations());
        } catch (RuntimeException e) {
            Logger.warn(e, "Shared folder invitations could not be read");
            return new ArrayList<>();
        }
    }

    /** The pending quick-share invitations. */
    public List<Invitation> getQuickShareInvitations() {
        return new ArrayList<>(quickShareInvitations);
    }

    /** Records a quick-share invitation that arrived. */
    public void addQuickShareInvitation(Invitation invitation) {
        quickShareInvitations.add(invitation);
        fireChanged();
    }

    public void acceptSharedFolderInvitation(Invitation invitation) {
        InvitationService.INSTANCE.acceptSharedFolderInvitation(invitation);
        fireChanged();
    }

    public void declineSharedFolderInvitation(Invitation invitation) {
        InvitationService.INSTANCE.declineSharedFolderInvitation(invitation);
        fireChanged();
    }

    public void acceptAllSharedFolderInvitations() {
        // Works on a snapshot read once. If reading fails, the snapshot is empty and nothing is
        // accepted, but listeners are still notified.
        getSharedFolderInvitations().forEach(InvitationService.INSTANCE::acceptSharedFolderInvitation);
        fireChanged();
    }

    public void declineAllSharedFolderInvitations() {
        getSharedFolderInvitations().forEach(InvitationService.INSTANCE::declineSharedFolderInvitation);
        fireChanged();
    }

    /** Declines one quick share: it is dropped from the pending ones. */
    public void declineQuickShareInvitation(Invitation invitation) {
        // Removal uses Invitation.equals, so any invitation with the same id is dropped. An
        // unknown invitation changes nothing but still notifies listeners.
        quickShareInvitations.remove(invitation);
        fireChanged();
    }

    public void declineAllQuickShareInvitations() {
        quickShareInvitations.clear();
        fireChanged();
    }

    /** Forgets the pending quick shares (after signing out or switching off team sharing). */
    public void resetInvites() {
        // Does the same as declineAllQuickShareInvitations. Shared-folder invitations are
        // untouched, because this class doesn't hold them.
        quickShareInvitations.clear();
        fireChanged();
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void fireChanged() {
        // Runs listeners in registration order on the caller's thread. An exception from one skips
        // the rest and reaches the caller.
        listeners.forEach(Runnable::run);
    }
}
