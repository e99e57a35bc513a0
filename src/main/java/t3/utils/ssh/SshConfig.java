/*
 * Holds the SSH tunnel settings of a connection as a mutable bean. An edit sets the fields, then
 * commit() trims the texts and restores defaults for a non-positive port or a null mode. The text
 * setters turn null into an empty string, so the host, user and key path read back non-null after
 * a setter has run. The two secrets are transient and created lazily, so their getters never
 * return null. The copy constructor gives the copy holders of its own.
 */
package t3.utils.ssh;

import com.google.common.base.Strings;

import t3.utils.security.password.PasswordHolder;

/**
 * The SSH tunnel of a connection: whether it is used, the SSH server, the user and how the user
 * signs in (password or private key). Secrets are kept in memory only and are not written with
 * the connection.
 */
public class SshConfig {

    /**
     * Used by commit() and by SshPanel.commitFields whenever the port is empty or not positive.
     */
    public static final int DEFAULT_PORT = 22;

    private boolean useSsh;
    private String host = "";
    private int port = DEFAULT_PORT;
    private SshCredentialContainer.AUTH_MODE authMode = SshCredentialContainer.AUTH_MODE.PASSWORD;
    private String username = "";
    private String privateKeyPath = "";
    private boolean usePrivateKeyPassword;
    /**
     * Null until it is set or first read; getPasswordSecret fills in an empty holder, so after
     * setPassword(null) the next read gives an empty holder, not null.
     */
    private transient PasswordHolder password;
    private transient PasswordHolder privateKeyPassphrase;

    public SshConfig() {
    }

    /**
     * A copy of the given config (secrets included); defaults for null.
     */
    public SshConfig(SshConfig other) {
        if (other == null) {
            return;
        }
        useSsh = other.useSsh;
        host = other.host;
        port = other.port;
        authMode = other.authMode;
        username = other.username;
        privateKeyPath = other.privateKeyPath;
        usePrivateKeyPassword = other.usePrivateKeyPassword;
        // Secrets go through copy, so the new config never shares a holder object with the
        // original.
        password = copy(other.password);
        privateKeyPassphrase = copy(other.privateKeyPassphrase);
    }

    /**
     * A null or unset holder becomes a fresh empty one. A set holder is rebuilt from the result of
     * map with char[]::clone, so the copy gets its own array.
     */
    private static PasswordHolder copy(PasswordHolder holder) {
        return holder == null || !holder.isSet() ? new PasswordHolder() : new PasswordHolder(holder.map(char[]::clone));
    }

    public boolean isUseSsh() {
        return useSsh;
    }

    public void setUseSsh(boolean useSsh) {
        this.useSsh = useSsh;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = Strings.nullToEmpty(host);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public SshCredentialContainer.AUTH_MODE getAuthMode() {
        return authMode;
    }

    /**
     * Null is accepted here; isPrivateKeyAuth then reports false, and commit() puts back PASSWORD.
     */
    public void setAuthMode(SshCredentialContainer.AUTH_MODE authMode) {
        this.authMode = authMode;
    }

    /**
     * Any mode other than PRIVATE_KEY, null included, counts as password sign-in.
     */
    public boolean isPrivateKeyAuth() {
        return authMode == SshCredentialContainer.AUTH_MODE.PRIVATE_KEY;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = Strings.nullToEmpty(username);
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = Strings.nullToEmpty(privateKeyPath);
    }

    public boolean isUsePrivateKeyPassword() {
        return usePrivateKeyPassword;
    }

    public void setUsePrivateKeyPassword(boolean usePrivateKeyPassword) {
        this.usePrivateKeyPassword = usePrivateKeyPassword;
    }

    public PasswordHolder getPassword() {
        return getPasswordSecret();
    }

    public void setPassword(PasswordHolder password) {
        this.password = password;
    }

    public PasswordHolder getPrivateKeyPassphrase() {
        return getPassphraseSecret();
    }

    public void setPrivateKeyPassphrase(PasswordHolder privateKeyPassphrase) {
        this.privateKeyPassphrase = privateKeyPassphrase;
    }

    /**
     * The SSH password; an empty holder when none is set.
     */
    public PasswordHolder getPasswordSecret() {
        if (password == null) {
            password = new PasswordHolder();
        }
        return password;
    }

    /**
     * The passphrase of the private key; an empty holder when none is set.
     */
    public PasswordHolder getPassphraseSecret() {
        if (privateKeyPassphrase == null) {
            privateKeyPassphrase = new PasswordHolder();
        }
        return privateKeyPassphrase;
    }

    /**
     * Finishes an edit: trims the texts and puts back the default port for a missing one.
     */
    public void commit() {
        host = Strings.nullToEmpty(host).strip();
        username = Strings.nullToEmpty(username).strip();
        privateKeyPath = Strings.nullToEmpty(privateKeyPath).strip();
        // Only zero and negative ports are replaced, so 0 becomes 22. An upper limit is checked
        // only in SshPanel.commitFields, and only with the tunnel on.
        if (port <= 0) {
            port = DEFAULT_PORT;
        }
        if (authMode == null) {
            authMode = SshCredentialContainer.AUTH_MODE.PASSWORD;
        }
    }

    @Override
    public String toString() {
        // With the tunnel on, user u, host h, port 22 and password mode give "SSH u@h:22
        // (PASSWORD)". With the tunnel off, none of the other fields are shown.
        return useSsh ? "SSH " + username + "@" + host + ":" + port + " (" + authMode + ")" : "No SSH";
    }
}
