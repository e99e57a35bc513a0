/*
 * Immutable holder of the cloud user's e-mail, names and id, filled by ContextItem. Any of these
 * may be null, and the display string allows for that.
 */
package t3.common.user.info;

import t3.common.license.DisplayInfoProvider;

/**
 * The user signed in through Access Manager (a cloud account), as read from the claims of the
 * access token.
 */
public final class CloudUserInfo implements DisplayInfoProvider {

    private final String email;
    private final String givenName;
    private final String familyName;
    private final String userId;

    public CloudUserInfo(String email, String givenName, String familyName, String userId) {
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String getDisplayInfoString() {
        // Nulls become empty and strip removes the spare space, so given "A" with no family name
        // gives "User: A <e>, id 7". With no names and no id the result is "User: <e>".
        String name = ((givenName == null ? "" : givenName) + " " + (familyName == null ? "" : familyName)).strip();
        return "User: " + (name.isEmpty() ? "" : name + " ") + "<" + (email == null ? "" : email) + ">"
                + (userId == null ? "" : ", id " + userId);
    }
}
