/*
 * Holds the Authentication tab's working copy of a connection's credentials. Constructors and
 * setters turn a null user or authentication database into an empty string and a null password
 * into an empty array, so those getters never return null. The ConnectionConfig constructor
 * derives the mechanism when none is stored and clones the stored password array, so wiping this
 * copy leaves the connection's own array untouched.
 */
package app.utils.connman;

import com.google.common.base.Strings;

/**
 * The authentication settings of a connection as the Authentication tab edits them: mechanism,
 * user, password and authentication database. The password is a copy that the tab can wipe.
 */
public class AuthConfig {

    private AuthMode authMode;
    private String user;
    private char[] password;
    private String authSource;

    public AuthConfig() {
        this(AuthMode.NONE, "", new char[0], "");
    }

    public AuthConfig(AuthMode authMode, String user, char[] password, String authSource) {
        this.authMode = authMode;
        this.user = Strings.nullToEmpty(user);
        // A given array is kept without copying, so the caller and this object share it.
        this.password = password == null ? new char[0] : password;
        this.authSource = Strings.nullToEmpty(authSource);
    }

    /**
     * The settings of the connection; without a mechanism, one with a user gets BASIC and one
     * without gets NONE.
     */
    public AuthConfig(ConnectionConfig connection) {
        // E.g. with no stored mechanism and authentication enabled the mode is BASIC; with neither
        // it is NONE.
        this(connection.getAuthMode() != null ? connection.getAuthMode()
                        : connection.isAuthEnabled() ? AuthMode.BASIC : AuthMode.NONE,
                connection.getUser(),
                connection.hasPassword() ? connection.getPasswordSecret().map(char[]::clone) : new char[0],
                connection.getAuthSource());
    }

    public AuthMode getAuthMode() {
        return authMode;
    }

    public void setAuthMode(AuthMode authMode) {
        this.authMode = authMode;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = Strings.nullToEmpty(user);
    }

    /**
     * The password itself (not a copy).
     */
    public char[] getPassword() {
        // Wiping the returned array also clears this object's password.
        return password;
    }

    public void setPassword(char[] password) {
        // A null becomes an empty array; any other array is stored without copying.
        this.password = password == null ? new char[0] : password;
    }

    public String getAuthSource() {
        return authSource;
    }

    public void setAuthSource(String authSource) {
        this.authSource = Strings.nullToEmpty(authSource);
    }
}
