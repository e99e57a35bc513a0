package app.utils.connman;

import java.util.List;

/**
 * The connection-manager folder a connection is placed in, as the names of the folders from the
 * top down; empty for the top level.
 */
public final class PrivateKeyStoreListener {
    private static final PrivateKeyStoreListener EMPTY = new PrivateKeyStoreListener(List.of());

    private final List<String> path;

    public PrivateKeyStoreListener(List<String> path) {
        this.path = path == null ? List.of() : List.copyOf(path);
    }

    /**
     * No folder: the connection goes to the top level.
     */
    public static PrivateKeyStoreListener empty() {
        return EMPTY;
    }

    public List<String> getPath() {
        return path;
    }
}
