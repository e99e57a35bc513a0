/*
 * Collects the user's claims through chainable setters and then creates a CloudUserInfo from them;
 * claims never set stay null.
 */
package t3.common.user.info;

/**
 * Builds the signed-in cloud user's info from the claims of the access token.
 */
public class ContextItem {
    private String email;
    private String givenName;
    private String familyName;
    private String userId;

    public ContextItem withEmail(String email) {
        this.email = email;
        return this;
    }

    public ContextItem withGivenName(String givenName) {
        this.givenName = givenName;
        return this;
    }

    public ContextItem withFamilyName(String familyName) {
        this.familyName = familyName;
        return this;
    }

    public ContextItem withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * Each call builds a new CloudUserInfo from the current values, so later setter calls don't
     * change results already built.
     */
    public CloudUserInfo build() {
        return new CloudUserInfo(email, givenName, familyName, userId);
    }
}
