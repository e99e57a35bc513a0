/*
 * Names the kind of secret a credentials prompt asks for; the constants carry no data, so callers
 * branch on them.
 */
package app.utils.connman;

/**
 * Which secret a credentials prompt asks for while connecting: a database password, an SSH
 * password or key passphrase, a client certificate passphrase, a Kerberos password or an AWS
 * secret key.
 */
public enum AuthenticationMode {
    USER_AND_PASSWORD,
    SSH_USER_AND_PASSWORD,
    SSH_PRIVATE_KEY,
    CLIENT_CERTIFICATE,
    KERBEROS,
    LDAP,
    MONGODB_AWS
}
