/*
 * Immutable holder of one person's display name, email and avatar address, whose toString gives
 * the text a list shows.
 */
package app.utils;

/**
 * A person shown in a list of people (members of a shared folder, invitees): display name, email
 * and avatar address; any may be null.
 */
public class ContextState {

    private final String displayName;
    private final String email;
    private final String avatarUrl;

    public ContextState(String displayName, String email, String avatarUrl) {
        this.displayName = displayName;
        this.email = email;
        this.avatarUrl = avatarUrl;
    }

    /** "" when unknown. */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String toString() {
        // Falls back to the email when there is no display name; with neither, String.valueOf
        // yields the text "null".
        return getDisplayName().isEmpty() ? String.valueOf(getEmail()) : getDisplayName();
    }
}
