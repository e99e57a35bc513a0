/*
 * Immutable pair of user name and e-mail address. toString gives the recipient form "name
 * <email>".
 */
package t3.common.account;

/**
 * The account of the signed-in user: user name and e-mail address.
 */
public class AccountDetails {

    private final String username;
    private final String email;

    public AccountDetails(String username, String email) {
        this.username = username;
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // A null part prints as "null", for example "user <null>".
        return username + " <" + email + ">";
    }
}
