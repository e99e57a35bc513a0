package t3.access;

import java.util.UUID;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionPasswordStore;
import t3.utils.connman.mongodb.ProxyConfig;
import t3.utils.connman.version.ConnectionOptions;
import t3.utils.security.password.PasswordHolder;
import t3.utils.ssl.SslContext;

/**
 * Stores a per-connection SSL/TLS override and copies it onto connection configs. save writes FLAG
 * "1" and the SSL options through SettingsStore. apply copies them onto the ConnectionConfig and
 * commits it, but only when hasOverride is true. clear removes every SslSettingKey and resets the
 * stored client certificate password to a new empty holder.
 */
public enum SslSettings {

    INSTANCE;

    /**
     * A null id counts as no override; otherwise the answer comes from SettingsStore's enabled
     * flag for that id.
     */
    public boolean hasOverride(final UUID connectionId) {
        return connectionId != null && new SettingsStore(connectionId).isEnabledFlag();
    }

    public void clear(final UUID connectionId) {
        if (connectionId == null) {
            return;
        }
        final SettingsStore settings = new SettingsStore(connectionId);
        for (final SslSettingKey key : SslSettingKey.values()) {
            settings.removeProperty(key);
        }
        ConnectionPasswordStore.INSTANCE.setSSLClientCertPassword(connectionId.toString(), new PasswordHolder());
    }

    /**
     * Null arguments are ignored. The client certificate password is not written here; apply reads
     * it from ConnectionPasswordStore as it stands.
     */
    public void save(final UUID connectionId, final ConnectionOptions options) {
        if (connectionId == null || options == null) {
            return;
        }
        final SettingsStore settings = new SettingsStore(connectionId);
        settings.setProperty(SslSettingKey.FLAG, "1");
        settings.setProperty(SslSettingKey.USE_SSL, Boolean.toString(options.isUseSsl()));
        // Null enum values are stored as empty text, which apply treats as not set.
        settings.setProperty(SslSettingKey.CERT_USAGE, options.getCertUsage() == null ? "" : options.getCertUsage().toString());
        settings.setProperty(SslSettingKey.ROOT_CA_PATH, nullToEmpty(options.getRootCaPath()));
        settings.setProperty(SslSettingKey.CLIENT_CERT_PATH, nullToEmpty(options.getClientCertPath()));
        settings.setProperty(SslSettingKey.USE_CLIENT_CERT_PWD, Boolean.toString(options.isUseClientCertPassword()));
        settings.setProperty(SslSettingKey.ALLOW_INVALID_HOSTS, Boolean.toString(options.isAllowInvalidHostnames()));
        settings.setProperty(SslSettingKey.SNI_HOST, nullToEmpty(options.getSniHost()));
        // The TLS version is stored by its protocol name. applyTlsVersion turns that name back
        // into a value through ProxyConfig.fromProtocol.
        settings.setProperty(SslSettingKey.TLS_VERSION, options.getTlsVersion() == null ? "" : options.getTlsVersion().getProtocol());
    }

    /**
     * The simple fields are set first, then the optional ones. commit runs last so it sees every
     * change.
     */
    public void apply(final ConnectionConfig connection) {
        if (skipApply(connection)) {
            return;
        }
        final SettingsStore settings = new SettingsStore(connection.getId());
        connection.setSslEnabled(settings.getBoolean(SslSettingKey.USE_SSL));
        applyCertUsage(connection, settings);
        connection.setRootCaPath(settings.getPropertyOrEmpty(SslSettingKey.ROOT_CA_PATH));
        connection.setClientCertPath(settings.getPropertyOrEmpty(SslSettingKey.CLIENT_CERT_PATH));
        connection.setUseClientCertPassword(settings.getBoolean(SslSettingKey.USE_CLIENT_CERT_PWD));
        connection.setAllowInvalidHostnames(settings.getBoolean(SslSettingKey.ALLOW_INVALID_HOSTS));
        applySniHost(connection, settings);
        applyTlsVersion(connection, settings);
        applyClientCertPassword(connection);
        connection.commit();
    }

    private boolean skipApply(final ConnectionConfig connection) {
        if (connection == null || connection.getId() == null) {
            return true;
        }
        return !hasOverride(connection.getId());
    }

    /**
     * An empty or missing cert usage leaves the connection's existing SSL context in place.
     */
    private void applyCertUsage(final ConnectionConfig connection, final SettingsStore settings) {
        final String certUsage = settings.getProperty(SslSettingKey.CERT_USAGE);
        if (certUsage != null && !certUsage.isEmpty()) {
            connection.setSslContext(SslContext.fromString(certUsage));
        }
    }

    private void applySniHost(final ConnectionConfig connection, final SettingsStore settings) {
        final String sniHost = settings.getProperty(SslSettingKey.SNI_HOST);
        // An empty stored SNI host clears the connection's SNI host to null rather than keeping
        // the parsed value.
        connection.setSniHost(sniHost == null || sniHost.isEmpty() ? null : sniHost);
    }

    /**
     * An empty value, or a protocol name ProxyConfig does not recognise, leaves the connection's
     * TLS protocol unchanged.
     */
    private void applyTlsVersion(final ConnectionConfig connection, final SettingsStore settings) {
        final String tlsVersion = settings.getProperty(SslSettingKey.TLS_VERSION);
        if (tlsVersion == null || tlsVersion.isEmpty()) {
            return;
        }
        final ProxyConfig proxyConfig = ProxyConfig.fromProtocol(tlsVersion);
        if (proxyConfig != null) {
            connection.setTlsProtocol(proxyConfig.getProtocol());
        }
    }

    private void applyClientCertPassword(final ConnectionConfig connection) {
        PasswordHolder password = ConnectionPasswordStore.INSTANCE.getSSLClientCertPassword(connection.getId().toString());
        // A missing stored password is replaced by a new empty holder before it is set on the
        // connection.
        if (password == null) {
            password = new PasswordHolder();
        }
        connection.setSslClientCertPassword(password, true);
    }

    private String nullToEmpty(final String value) {
        return value == null ? "" : value;
    }
}
