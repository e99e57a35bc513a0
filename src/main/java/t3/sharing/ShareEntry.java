/*
 * A Gson-mapped member record that adds an owner flag to the inherited fields. Its constructor and
 * setAccessLevel both store the access level as the inherited permission.
 */
package t3.sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A person a shared folder is shared with (or is to be shared with) and the access they get; the
 * owner is the member who created the folder.
 */
public class ShareEntry extends SharedUserRecord {

    @Expose
    @SerializedName("owner")
    private boolean owner;

    public ShareEntry() {
    }

    /**
     * The owner flag stays false until setOwner is called.
     */
    public ShareEntry(String email, TreeSectionBuilder accessLevel) {
        setEmail(email);
        setPermission(accessLevel);
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    public void setAccessLevel(TreeSectionBuilder accessLevel) {
        setPermission(accessLevel);
    }
}
