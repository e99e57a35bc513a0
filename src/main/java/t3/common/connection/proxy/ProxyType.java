/*
 * Names the three ways outgoing connections can be routed: the preferences' network proxy, the
 * system proxy, or none.
 */
package t3.common.connection.proxy;

/**
 * How the program reaches the licence server and its other online services: through the network
 * access proxy of the preferences, through the system proxy, or directly.
 */
public enum ProxyType {
    NETWORK,
    SYSTEM,
    NO_PROXY
}
