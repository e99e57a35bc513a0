/*
 * Maps each SSL override setting to the string property name SettingsStore passes to
 * ConnectionLocalInfo.
 */
package t3.access;

/**
 * Keys of the SSL override of an Access Manager connection, as stored in ConnectionLocalInfo.
 */
enum SslSettingKey {
    FLAG("ssl.override"),
    USE_SSL("ssl.use"),
    CERT_USAGE("ssl.cert_usage"),
    ROOT_CA_PATH("ssl.root_ca_path"),
    CLIENT_CERT_PATH("ssl.client_cert_path"),
    USE_CLIENT_CERT_PWD("ssl.use_client_cert_password"),
    ALLOW_INVALID_HOSTS("ssl.allow_invalid_hostnames"),
    SNI_HOST("ssl.sni_host"),
    TLS_VERSION("ssl.tls_version");

    /**
     * Package-private, so SettingsStore reads the stored name directly.
     */
    final String prop;

    SslSettingKey(String prop) {
        this.prop = prop;
    }
}
