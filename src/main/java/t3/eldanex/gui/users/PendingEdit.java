/*
 * Wraps one PendingUser with two optional flags; getUser returns that pending user's DbUser
 * itself, so both refer to the same object.
 */
package t3.eldanex.gui.users;

import java.util.Optional;

import t3.utils.query.role.DbUser;

/**
 * The choice made for a pasted user whose name exists: authOn when it is pasted under a new name,
 * authOff when it overwrites the existing user. Empty until chosen.
 */
class PendingEdit {

    final PendingUser pending;
    Optional<Boolean> authOn = Optional.empty();
    Optional<Boolean> authOff = Optional.empty();

    PendingEdit(PendingUser pending) {
        this.pending = pending;
    }

    DbUser getUser() {
        return pending.user;
    }
}
