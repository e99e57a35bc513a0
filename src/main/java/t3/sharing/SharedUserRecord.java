/*
 * A Gson-mapped member record with a plain getter and setter for every field, extended by
 * ShareEntry. getName and toString shield callers from a missing name. The other getters return
 * whatever was stored, including null.
 */
package t3.sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A member of a shared folder as the sharing service lists one: email, names, avatar, the
 * permission on the folder and whether the invitation is still pending.
 */
public class SharedUserRecord {

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("firstName")
    private String firstName;

    @Expose
    @SerializedName("lastName")
    private String lastName;

    @Expose
    @SerializedName("avatarUrl")
    private String avatarUrl;

    /**
     * Left false when the JSON has no pending field, since the no-argument constructor keeps the
     * primitive default.
     */
    @Expose
    @SerializedName("pending")
    private boolean pending;

    /**
     * Gson maps this by the enum constant's name, because the TreeSectionBuilder constants carry
     * no SerializedName of their own.
     */
    @Expose
    @SerializedName("permission")
    private TreeSectionBuilder permission;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** The display name; "" when unknown. */
    public String getName() {
        // Null becomes an empty string, so callers and toString can test isEmpty without a null
        // check.
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /** True while the member hasn't accepted the invitation. */
    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public TreeSectionBuilder getPermission() {
        return permission;
    }

    public void setPermission(TreeSectionBuilder permission) {
        this.permission = permission;
    }

    @Override
    public String toString() {
        // With no name, the email alone is printed, and String.valueOf turns a null email into
        // "null". Otherwise name N with email e gives "N <e>".
        return getName().isEmpty() ? String.valueOf(email) : getName() + " <" + email + ">";
    }
}
