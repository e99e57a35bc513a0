/*
 * Tree row for one folder member, wrapping a SharedUserRecord. Name, email and pending state are
 * read from the record, while the role is a local copy that editing changes. copy builds a new
 * record from the wrapped one's details and the current, possibly edited, role; the wrapped record
 * is not modified.
 */
package elderex.access.ui;

import t3.sharing.SharedUserRecord;
import t3.sharing.TreeSectionBuilder;
import app.utils.ContextState;
import app.utils.Localizer;

public class SharedFolderUser extends ContextState {

    private TreeSectionBuilder role;
    private SharedUserRecord userRecord;

    public SharedFolderUser(SharedUserRecord sup) {
        super(null, null, null);
        this.userRecord = sup;
        // The role is read from the record once. Later setRole calls do not write back to the
        // record.
        this.role = sup.getPermission();
    }

    public TreeSectionBuilder getRole() {
        return role;
    }

    public void setRole(TreeSectionBuilder role) {
        this.role = role;
    }

    public boolean isPending() {
        return userRecord.isPending();
    }

    @Override
    public String getDisplayName() {
        // The record's name is passed through Localizer before it is displayed.
        return Localizer.localize(userRecord.getName());
    }

    @Override
    public String getEmail() {
        return userRecord.getEmail();
    }

    public SharedUserRecord copy() {
        SharedUserRecord sur = new SharedUserRecord();
        sur.setName(userRecord.getName());
        sur.setFirstName(userRecord.getFirstName());
        sur.setLastName(userRecord.getLastName());
        sur.setAvatarUrl(userRecord.getAvatarUrl());
        sur.setEmail(userRecord.getEmail());
        sur.setPending(userRecord.isPending());
        sur.setPermission(role);
        return sur;
    }

}
