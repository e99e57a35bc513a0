/*
 * Lists the certificate checks a TLS connection can use and parses their stored names back into
 * constants.
 */
package t3.utils.ssl;

/**
 * How the server certificate of a TLS connection is checked (the "certificate usage" stored with
 * a connection and with an Access Manager SSL override).
 */
public enum SslContext {
    /** Trust the certificates of the system (JVM) trust store. */
    SYSTEM_TRUST_STORE,
    /** Trust only the root CA file chosen for the connection. */
    CUSTOM_ROOT_CA,
    /** Accept any server certificate, including self-signed ones. */
    ACCEPT_SELF_SIGNED;

    /**
     * The constant whose name matches (ignoring case); null for blank or unknown text.
     */
    public static SslContext fromString(String text) {
        // Unlike AUTH_MODE.fromString there is no default: null, blank and unknown text give null.
        // The match is trimmed and ignores case, so " custom_root_ca " gives CUSTOM_ROOT_CA.
        if (text == null || text.isBlank()) {
            return null;
        }
        for (SslContext value : values()) {
            if (value.name().equalsIgnoreCase(text.trim())) {
                return value;
            }
        }
        return null;
    }
}
