/*
 * Holds the SSL/TLS settings of one connection as plain mutable properties, filled either from a
 * ConnectionConfig or field by field through the setters. Every string property is kept non-null:
 * the fields start as empty strings, and the constructor and setters pass values through
 * nullToEmpty, so callers can test for emptiness without null checks. The key password array is
 * likewise never null. The SslContext may be null, and it is shared by reference with whatever set
 * it.
 */
package t3.utils.connman.ssl;

import com.google.common.base.Strings;

import app.utils.connman.ConnectionConfig;
import t3.utils.ssl.SslContext;

/**
 * The SSL/TLS settings of a connection as the SSL tab edits them: whether TLS is used, the TLS
 * version, the CA file (or the system trust store), the client certificate and key with its
 * password, and host name checking.
 */
public class SslConfig {

    private boolean sslEnabled;
    private String tlsProtocol = "";
    private String rootCaPath = "";
    /**
     * Defaults to true, so a new configuration trusts the system store until told otherwise.
     */
    private boolean useSystemTrustStore = true;
    private String clientCertPath = "";
    private String clientKeyPath = "";
    /**
     * Starts as an empty array rather than null; when filled from a connection it is a clone, so
     * wiping it leaves the connection's own password alone.
     */
    private char[] keyPassword = new char[0];
    private boolean allowInvalidHostnames;
    private String sniHost = "";
    private String cipher = "";
    private SslContext sslContext;

    public SslConfig() {
    }

    /**
     * The SSL settings of the connection; the key password is a copy.
     */
    public SslConfig(ConnectionConfig connection) {
        sslEnabled = connection.isSslEnabled();
        tlsProtocol = Strings.nullToEmpty(connection.getTlsProtocol());
        rootCaPath = Strings.nullToEmpty(connection.getRootCaPath());
        useSystemTrustStore = connection.isUseSystemTrustStore();
        clientCertPath = Strings.nullToEmpty(connection.getClientCertPath());
        clientKeyPath = Strings.nullToEmpty(connection.getClientKeyPath());
        // Only a password that is set gets cloned; a missing or unset one becomes an empty array,
        // which keeps the field non-null.
        keyPassword = connection.getKeyPassword() != null && connection.getKeyPassword().isSet()
                ? connection.getKeyPassword().map(char[]::clone) : new char[0];
        allowInvalidHostnames = connection.isAllowInvalidHostnames();
        sniHost = Strings.nullToEmpty(connection.getSniHost());
        cipher = Strings.nullToEmpty(connection.getCipher());
        // The context object itself is taken over, not copied, so both configurations refer to the
        // same instance.
        sslContext = connection.getSslContext();
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getTlsProtocol() {
        return tlsProtocol;
    }

    public void setTlsProtocol(String tlsProtocol) {
        this.tlsProtocol = Strings.nullToEmpty(tlsProtocol);
    }

    public String getRootCaPath() {
        return rootCaPath;
    }

    public void setRootCaPath(String rootCaPath) {
        this.rootCaPath = Strings.nullToEmpty(rootCaPath);
    }

    public boolean isUseSystemTrustStore() {
        return useSystemTrustStore;
    }

    public void setUseSystemTrustStore(boolean useSystemTrustStore) {
        this.useSystemTrustStore = useSystemTrustStore;
    }

    public String getClientCertPath() {
        return clientCertPath;
    }

    public void setClientCertPath(String clientCertPath) {
        this.clientCertPath = Strings.nullToEmpty(clientCertPath);
    }

    public String getClientKeyPath() {
        return clientKeyPath;
    }

    public void setClientKeyPath(String clientKeyPath) {
        this.clientKeyPath = Strings.nullToEmpty(clientKeyPath);
    }

    /**
     * The key password itself (not a copy), so it can be wiped.
     */
    public char[] getKeyPassword() {
        return keyPassword;
    }

    public void setKeyPassword(char[] keyPassword) {
        // The array is stored as given, without a copy, so a caller that later wipes its array
        // also wipes this one; null becomes an empty array.
        this.keyPassword = keyPassword == null ? new char[0] : keyPassword;
    }

    public boolean isAllowInvalidHostnames() {
        return allowInvalidHostnames;
    }

    public void setAllowInvalidHostnames(boolean allowInvalidHostnames) {
        this.allowInvalidHostnames = allowInvalidHostnames;
    }

    public String getSniHost() {
        return sniHost;
    }

    public void setSniHost(String sniHost) {
        this.sniHost = Strings.nullToEmpty(sniHost);
    }

    public String getCipher() {
        return cipher;
    }

    public void setCipher(String cipher) {
        this.cipher = Strings.nullToEmpty(cipher);
    }

    public SslContext getSslContext() {
        return sslContext;
    }

    public void setSslContext(SslContext sslContext) {
        this.sslContext = sslContext;
    }
}
