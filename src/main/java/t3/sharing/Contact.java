/*
 * A Gson-mapped contact holding an email and a display name, which it can turn into a new share
 * entry or a one-line label.
 */
package t3.sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Someone the user already shares folders with, offered when inviting people.
 */
public class Contact {

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("name")
    private String name;

    public Contact() {
    }

    public Contact(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    /** A new member entry for this contact (its access level is set by the caller). */
    public ShareEntry toShareEntry() {
        // The new entry starts with the READONLY permission, and the contact's name is copied onto
        // it.
        ShareEntry entry = new ShareEntry(email, TreeSectionBuilder.READONLY);
        entry.setName(name);
        return entry;
    }

    /** "Name <email>", or the email alone. */
    @Override
    public String toString() {
        // A null or blank name falls back to the email alone, which may itself be null.
        return name == null || name.isBlank() ? email : name + " <" + email + ">";
    }
}
