/*
 * Keeps a pasted user together with its owner tab, the problems found and the decisions made about
 * them. The Optional fields stay empty until a decision is made. Problems go into an EnumSet, so
 * adding one twice keeps a single entry, and iteration follows the enum's declaration order.
 * setConflictingRoles copies the list it is given, so later changes to the caller's list do not
 * reach it. getProblems returns the live set.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import t3.utils.query.role.DbUser;
import t3.utils.query.role.Role;

/**
 * A user being pasted into a database: its problems and the user's decisions about them (overwrite
 * the existing user, paste under another name, or skip it).
 */
class PendingUser {

    final UsersTab owner;
    final DbUser user;
    /** False when the user chose to skip it. */
    boolean needsConfirmation = true;
    Optional<Boolean> overwriteRequested = Optional.empty();
    Optional<Boolean> renameRequested = Optional.empty();
    Optional<String> newName = Optional.empty();
    private final Set<ValidationProblem> problems = EnumSet.noneOf(ValidationProblem.class);
    private List<Role> conflictingRoles = new ArrayList<>();

    PendingUser(UsersTab owner, DbUser user) {
        this.owner = owner;
        this.user = user;
    }

    void addProblem(ValidationProblem problem) {
        problems.add(problem);
    }

    boolean hasProblems() {
        return !problems.isEmpty();
    }

    Set<ValidationProblem> getProblems() {
        return problems;
    }

    void setConflictingRoles(List<Role> roles) {
        this.conflictingRoles = new ArrayList<>(roles);
    }

    /** The user's roles that do not exist on the connection. */
    List<Role> getConflictingRoles() {
        return conflictingRoles;
    }
}
