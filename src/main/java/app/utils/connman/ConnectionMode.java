/*
 * Two ways a connection's servers are given: host list or SRV lookup.
 */
package app.utils.connman;

/**
 * How the servers of a connection are given: a plain host list, or one DNS name resolved through
 * its SRV record (mongodb+srv://).
 */
public enum ConnectionMode {
    STANDARD,
    SRV
}
