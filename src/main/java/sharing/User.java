/*
 * Plain data holder for one user, filled by Gson from the service's "email" and "name" keys or
 * built directly with both values.
 */
package sharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A Team Sharing user as the sharing service describes one: email and display name.
 */
public class User {

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("name")
    private String name;

    public User() {
    }

    public User(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    /** The display name, or the email when there is none. */
    public String getName() {
        // Blank text counts as missing, so a name of only spaces shows the email; when both are
        // absent the result is null.
        return name == null || name.isBlank() ? email : name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
