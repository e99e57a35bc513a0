/*
 * Holds one host and port pair, with the port defaulting to 27017, and offers static parsers that
 * turn typed text into a host or port, or into null when the text is unusable. compareTo, equals
 * and hashCode all ignore the case of the host, so "DB1:27017" and "db1:27017" are equal and hash
 * alike.
 */
package t3.utils.connman.hosts;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import inet.ipaddr.HostName;

/**
 * A MongoDB server address: host name (or IP address) and port, as entered for a standalone
 * server, a replica set member or a sharded cluster's router. Servers sort by host, then port.
 */
public class Server implements Comparable<Server>, Serializable {

    private static final long serialVersionUID = 1L;
    public static final int DEFAULT_PORT = 27017;

    private String host;
    private int port = DEFAULT_PORT;

    public Server() {
    }

    public Server(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** A copy of the server. */
    public Server(Server other) {
        this(other.host, other.port);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** "host:port", as shown in lists and menus. */
    public String getLabel() {
        return host + ":" + port;
    }

    /** The host of the text when it is a valid host name or IP address (surrounding spaces ignored), else null. */
    public static HostName parseHost(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        HostName hostName = new HostName(text.trim());
        return hostName.isValid() && !hostName.isEmpty() ? hostName : null;
    }

    /** The port of the text when it is a number from 0 to 65535, else null. */
    public static Integer parsePort(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Spaces around the number are trimmed: " 27017 " gives 27017, while "70000", "-1" or
            // "abc" give null.
            int port = Integer.parseInt(text.trim());
            return port >= 0 && port <= 65535 ? port : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int compareTo(Server other) {
        // A null host sorts as "", before any named host; hosts are compared lowercased and then
        // ports numerically, so db:80 sorts before db:443.
        return Comparator.comparing((Server s) -> s.host == null ? "" : s.host.toLowerCase())
                .thenComparingInt(s -> s.port).compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Server other)) {
            return false;
        }
        return port == other.port && (host == null ? other.host == null : host.equalsIgnoreCase(other.host));
    }

    @Override
    public int hashCode() {
        // Hashes the lowercased host so that servers differing only in case share a hash, as
        // equals requires.
        return Objects.hash(host == null ? null : host.toLowerCase(), port);
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
