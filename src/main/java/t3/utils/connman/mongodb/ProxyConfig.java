/*
 * Maps the TLS versions a connection can be pinned to onto their JSSE protocol names, and back
 * again. fromProtocol trims its argument and ignores case, so " tlsv1.3 " gives TLS_1_3, while
 * null or an unknown name gives null. toString returns the protocol name, not the constant name.
 */
package t3.utils.connman.mongodb;

/**
 * A TLS protocol version a connection may be pinned to (stored by its JSSE protocol name).
 */
public enum ProxyConfig {
    TLS_1_2("TLSv1.2"),
    TLS_1_3("TLSv1.3");

    private final String protocol;

    ProxyConfig(String protocol) {
        this.protocol = protocol;
    }

    /** The JSSE protocol name, e.g. "TLSv1.2". */
    public String getProtocol() {
        return protocol;
    }

    /**
     * The version with this protocol name (ignoring case); null when the name is unknown.
     */
    public static ProxyConfig fromProtocol(String protocol) {
        if (protocol == null) {
            return null;
        }
        for (ProxyConfig value : values()) {
            if (value.protocol.equalsIgnoreCase(protocol.trim())) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return protocol;
    }
}
