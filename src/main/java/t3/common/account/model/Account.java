/*
 * Immutable e-mail, name and verification state, built by AccountManager from the session token or
 * from the stored account details.
 */
package t3.common.account.model;

/**
 * The signed-in user's account: email, name and whether the email address is verified.
 */
public final class Account {

    private final String email;
    private final String name;
    private final VerificationState verificationStatus;

    public Account(String email, String name, VerificationState verificationStatus) {
        this.email = email;
        this.name = name;
        this.verificationStatus = verificationStatus;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public VerificationState getVerificationStatus() {
        return verificationStatus;
    }
}
