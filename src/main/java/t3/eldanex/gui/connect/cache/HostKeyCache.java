/*
 * Keeps two maps keyed by "host:port": the fingerprints the user accepted, and the one each host
 * presented on the current attempt. isChanged compares the two, so a caller records the presented
 * key before checking it. A host with nothing accepted yet is never reported as changed.
 */
package t3.eldanex.gui.connect.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SSH host keys the user accepted, by "host:port", together with the key an SSH server presents
 * now; used to ask the user before connecting to an unknown or changed host.
 */
public class HostKeyCache {

    private final Map<String, String> acceptedKeys = new ConcurrentHashMap<>();
    private final Map<String, String> presentedKeys = new ConcurrentHashMap<>();

    /**
     * The port is part of the key, so the same host on another port is treated as a different
     * host.
     */
    private static String key(String host, int port) {
        return host + ":" + port;
    }

    /** The fingerprint accepted earlier for the host, or null. */
    public String getAcceptedKey(String host, int port) {
        return acceptedKeys.get(key(host, port));
    }

    public void accept(String host, int port, String fingerprint) {
        acceptedKeys.put(key(host, port), fingerprint);
    }

    /** The fingerprint the host presented on the current connection attempt, or null. */
    public String getPresentedKey(String host, int port) {
        return presentedKeys.get(key(host, port));
    }

    public void setPresentedKey(String host, int port, String fingerprint) {
        presentedKeys.put(key(host, port), fingerprint);
    }

    /** Whether the host presented a key that differs from the one accepted earlier. */
    public boolean isChanged(String host, int port) {
        String accepted = getAcceptedKey(host, port);
        String presented = getPresentedKey(host, port);
        // Both keys must be known and differ. For example, accepted X and presented Y give true,
        // while no accepted key gives false.
        return accepted != null && presented != null && !accepted.equals(presented);
    }
}
