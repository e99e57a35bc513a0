/*
 * Stores a per-connection SSH override locally and copies it onto connection configs. save marks
 * the connection with FLAG "1" and writes every SSH field to ConnectionProperties, with passwords
 * in ConnectionPasswordStore. apply rebuilds an SshConfig from those values only when that flag is
 * present. clear removes every key, including the flag, and blanks both passwords, so apply then
 * does nothing for that connection.
 */
package t3.access;

import java.util.UUID;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionPasswordStore;
import t3.utils.security.password.PasswordHolder;
import t3.utils.ssh.SshConfig;
import t3.utils.ssh.SshCredentialContainer;

public enum SshSettings {

    INSTANCE;

    private static final int DEFAULT_SSH_PORT = 22;

    /**
     * A null id counts as no override. Otherwise the stored FLAG must be exactly "1".
     */
    public boolean hasOverride(final UUID connectionId) {
        return connectionId != null && new ConnectionProperties(connectionId).isEnabledFlag();
    }

    public void clear(final UUID connectionId) {
        if (connectionId == null) {
            return;
        }
        final ConnectionProperties properties = new ConnectionProperties(connectionId);
        // Removing every ConnectionSettingKey also removes FLAG, which makes hasOverride false
        // afterwards.
        for (final ConnectionSettingKey key : ConnectionSettingKey.values()) {
            properties.removeProperty(key);
        }
        ConnectionPasswordStore.INSTANCE.setSSHPassword(connectionId.toString(), new PasswordHolder());
        ConnectionPasswordStore.INSTANCE.setSSHPrivateKeyPassphrase(connectionId.toString(), new PasswordHolder());
    }

    /**
     * Null arguments are ignored and store nothing.
     */
    public void save(final UUID connectionId, final SshConfig sshConfig) {
        if (connectionId == null || sshConfig == null) {
            return;
        }
        final ConnectionProperties properties = new ConnectionProperties(connectionId);
        // Writing the flag marks the connection so that apply will use the values saved below.
        properties.setProperty(ConnectionSettingKey.FLAG, "1");
        properties.setProperty(ConnectionSettingKey.USE_SSH, Boolean.toString(sshConfig.isUseSsh()));
        properties.setProperty(ConnectionSettingKey.HOST, nullToEmpty(sshConfig.getHost()));
        properties.setProperty(ConnectionSettingKey.PORT, Integer.toString(sshConfig.getPort()));
        // A missing auth mode is stored as PASSWORD, matching the default parseAuthMode uses when
        // reading.
        properties.setProperty(ConnectionSettingKey.AUTH, sshConfig.getAuthMode() == null
                ? SshCredentialContainer.AUTH_MODE.PASSWORD.toString()
                : sshConfig.getAuthMode().toString());
        properties.setProperty(ConnectionSettingKey.USERNAME, nullToEmpty(sshConfig.getUsername()));
        properties.setProperty(ConnectionSettingKey.PRIVATE_KEY_PATH, nullToEmpty(sshConfig.getPrivateKeyPath()));
        properties.setProperty(ConnectionSettingKey.USE_PRIVATE_KEY_PWD, Boolean.toString(sshConfig.isUsePrivateKeyPassword()));

        // Passwords stay out of the properties. A null password is replaced by a new empty holder,
        // so an older stored password is overwritten rather than kept.
        ConnectionPasswordStore.INSTANCE.setSSHPassword(connectionId.toString(), passwordOrEmpty(sshConfig.getPassword()));
        ConnectionPasswordStore.INSTANCE.setSSHPrivateKeyPassphrase(connectionId.toString(), passwordOrEmpty(sshConfig.getPrivateKeyPassphrase()));
    }

    /**
     * Leaves the connection untouched when it is null, has no id, or has no override flag.
     */
    public void apply(final ConnectionConfig connection) {
        if (skipApply(connection)) {
            return;
        }

        final String accessConnectionId = connection.getId().toString();
        final ConnectionProperties properties = new ConnectionProperties(connection.getId());
        final SshConfig sshConfig = new SshConfig();
        sshConfig.setUseSsh(properties.getBoolean(ConnectionSettingKey.USE_SSH));
        sshConfig.setHost(properties.getPropertyOrEmpty(ConnectionSettingKey.HOST));
        // An unset or non-numeric port becomes 22.
        sshConfig.setPort(parsePort(properties.getProperty(ConnectionSettingKey.PORT)));
        sshConfig.setAuthMode(parseAuthMode(properties.getProperty(ConnectionSettingKey.AUTH)));
        sshConfig.setUsername(properties.getPropertyOrEmpty(ConnectionSettingKey.USERNAME));
        sshConfig.setPrivateKeyPath(properties.getPropertyOrEmpty(ConnectionSettingKey.PRIVATE_KEY_PATH));
        sshConfig.setUsePrivateKeyPassword(properties.getBoolean(ConnectionSettingKey.USE_PRIVATE_KEY_PWD));
        sshConfig.setPassword(passwordOrEmpty(ConnectionPasswordStore.INSTANCE.getSSHPassword(accessConnectionId)));
        sshConfig.setPrivateKeyPassphrase(passwordOrEmpty(ConnectionPasswordStore.INSTANCE.getSSHPrivateKeyPassphrase(accessConnectionId)));
        // The fully populated config is committed before it is attached to the connection.
        sshConfig.commit();

        connection.setSshConfig(sshConfig);
    }

    private boolean skipApply(final ConnectionConfig connection) {
        if (connection == null || connection.getId() == null) {
            return true;
        }
        return !hasOverride(connection.getId());
    }

    /**
     * Examples: null or empty gives 22, "abc" fails to parse and gives 22, and "2222" gives 2222.
     */
    private static int parsePort(final String value) {
        if (value == null || value.isEmpty()) {
            return DEFAULT_SSH_PORT;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return DEFAULT_SSH_PORT;
        }
    }

    /**
     * A missing value yields PASSWORD; any other text is handed to AUTH_MODE.fromString.
     */
    private static SshCredentialContainer.AUTH_MODE parseAuthMode(final String value) {
        return value == null
                ? SshCredentialContainer.AUTH_MODE.PASSWORD
                : SshCredentialContainer.AUTH_MODE.fromString(value);
    }

    private static PasswordHolder passwordOrEmpty(final PasswordHolder passwordHolder) {
        return passwordHolder == null ? new PasswordHolder() : passwordHolder;
    }

    private String nullToEmpty(final String value) {
        return value == null ? "" : value;
    }
}
