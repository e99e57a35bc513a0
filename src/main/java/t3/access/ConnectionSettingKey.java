/*
 * Maps each SSH override setting to the string property name under which it is stored.
 */
package t3.access;

/**
 * Keys of the SSH override of an Access Manager connection, as stored in ConnectionLocalInfo.
 */
enum ConnectionSettingKey {
    FLAG("ssh.override"),
    USE_SSH("ssh.use"),
    HOST("ssh.host"),
    PORT("ssh.port"),
    AUTH("ssh.auth"),
    USERNAME("ssh.username"),
    PRIVATE_KEY_PATH("ssh.private_key_path"),
    USE_PRIVATE_KEY_PWD("ssh.use_private_key_password");

    /**
     * Package-private, so code in this package reads the stored name directly.
     */
    final String prop;

    ConnectionSettingKey(String prop) {
        this.prop = prop;
    }
}
