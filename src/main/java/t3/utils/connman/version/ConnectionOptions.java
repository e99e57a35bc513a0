/*
 * Holds a snapshot of connection settings copied from a ConnectionConfig and read back through
 * getters. Credentials depend on whether auth is enabled: with auth off, user and password become
 * empty strings and no password characters are kept. The password and client-key characters are
 * cloned inside the map lambdas, so later changes to the config's arrays don't reach this object,
 * but the getters return these internal arrays directly. The no-argument constructor leaves
 * strings null, flags false and both char arrays empty.
 */
package t3.utils.connman.version;

import com.google.common.base.Strings;

import t3.utils.ssl.SslContext;
import app.utils.connman.ConnectionConfig;
import t3.utils.connman.mongodb.ProxyConfig;

public class ConnectionOptions {

    private boolean connected;
    private SslContext sslContext;
    private String user;
    private String password;
    private boolean retryWrites;
    private boolean hasUser;
    private boolean hasPassword;
    private char[] passwordChars = new char[0];
    private String authSource = null;
    private ProxyConfig proxyConfig;
    private boolean useSsl;
    private String rootCaPath;
    private String clientCertPath;
    private String clientKeyPath;
    private char[] clientCertPassword = new char[0];
    private boolean useClientCertPassword;
    private boolean allowInvalidHostnames;
    private String sniHost;

    /**
     * Leaves connected, hasUser and hasPassword false and every string null; only retryWrites is
     * set explicitly.
     */
    public ConnectionOptions() {
        retryWrites = false;
    }

    public ConnectionOptions(ConnectionConfig connectionConfig) {
        connected = connectionConfig.isAuthEnabled();
        sslContext = connectionConfig.getSslContext();
        // With auth disabled, user and password are empty strings instead of the config's values,
        // which also makes hasUser false below.
        user = connected ? connectionConfig.getUser() : "";
        password = connected ? connectionConfig.getPassword() : "";
        retryWrites = connectionConfig.isRetryWrites();
        hasUser = !Strings.isNullOrEmpty(user);
        // Needs auth enabled as well as a password in the config, and gates whether any password
        // characters are copied on the next line.
        hasPassword = connected && connectionConfig.hasPassword();
        // A null array inside the secret becomes an empty array instead of null.
        passwordChars = hasPassword ? connectionConfig.getPasswordSecret().map((cs) -> cs != null ? cs.clone() : new char[0]) : new char[0];
        authSource = connectionConfig.getAuthSource();
        proxyConfig = connectionConfig.getProxyConfig();
        // The SSL settings are copied as they are; the key password is a copy as well.
        useSsl = connectionConfig.isSslEnabled();
        rootCaPath = connectionConfig.getRootCaPath();
        clientCertPath = connectionConfig.getClientCertPath();
        clientKeyPath = connectionConfig.getClientKeyPath();
        useClientCertPassword = connectionConfig.isUseClientCertPassword();
        // Copied only when the key-password object exists and reports it is set; otherwise an
        // empty array is stored.
        clientCertPassword = connectionConfig.getKeyPassword() != null && connectionConfig.getKeyPassword().isSet()
                ? connectionConfig.getKeyPassword().map(char[]::clone) : new char[0];
        allowInvalidHostnames = connectionConfig.isAllowInvalidHostnames();
        sniHost = connectionConfig.getSniHost();
    }

    public boolean isConnected() {
        return connected;
    }

    public SslContext getSslContext() {
        return sslContext;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRetryWrites() {
        return retryWrites;
    }

    public boolean hasUser() {
        return hasUser;
    }

    public boolean hasPassword() {
        return hasPassword;
    }

    /**
     * Returns the internal array itself, so a caller that clears it also clears this object's
     * copy.
     */
    public char[] getPasswordChars() {
        return passwordChars;
    }

    public String getAuthSource() { return authSource;}

    public ProxyConfig getProxyConfig() { return proxyConfig;}

    public boolean isUseSsl() { return useSsl; }

    /**
     * How the server certificate is checked (the connection's SSL context).
     */
    public SslContext getCertUsage() { return sslContext; }

    public String getRootCaPath() { return rootCaPath; }

    public String getClientCertPath() { return clientCertPath; }

    public String getClientKeyPath() { return clientKeyPath; }

    /**
     * The client key password (the internal array, not a copy).
     */
    public char[] getClientCertPassword() { return clientCertPassword; }

    public boolean isUseClientCertPassword() { return useClientCertPassword; }

    public boolean isAllowInvalidHostnames() { return allowInvalidHostnames; }

    public String getSniHost() { return sniHost; }

    /**
     * The TLS version chosen, or null for the default.
     */
    public ProxyConfig getTlsVersion() { return proxyConfig; }
}
