/*
 * Names the protocol a proxy speaks, with NONE for a direct connection.
 */
package t3.utils.proxy;

/**
 * The protocol spoken with a proxy server; NONE when connections go out directly.
 */
public enum ProxyProtocol {
    NONE,
    HTTP,
    SOCKS
}
