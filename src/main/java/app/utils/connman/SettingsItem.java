/*
 * Common view of a connection manager entry, whether a connection or a folder. Implementations
 * supply the id, parent, name and folder flag, and the default methods cover entries without
 * credentials, sharing or proxy.
 */
package app.utils.connman;

import java.util.UUID;

import sharing.QueryResource;
import t3.utils.proxy.ProxySettings;

/**
 * An entry of the connection manager: a saved connection or a connection folder, with its place
 * in the folder tree. The top-level folder ("Local resources") has no parent.
 */
public interface SettingsItem {

    UUID getId();

    /**
     * The id of the folder the entry lies in; null for the top-level folder.
     */
    UUID getParentId();

    String getName();

    boolean isFolder();

    /**
     * True for the top-level folder, which cannot be renamed, moved or deleted.
     */
    default boolean isRootFolder() {
        // The root is recognised structurally rather than by id: any folder whose parent id is
        // null counts as the root.
        return isFolder() && getParentId() == null;
    }

    /**
     * True when the entry can hold other entries (can be expanded in the tree).
     */
    default boolean isExpandable() {
        // By default only folders expand; an implementation may override this.
        return isFolder();
    }

    /**
     * The shared resource behind the entry (team sharing), or null for a local entry.
     */
    default QueryResource getResource() {
        return null;
    }

    /**
     * The database user of a connection, "" when none.
     */
    default String getUserName() {
        // Returns an empty string rather than null, so callers can test isEmpty or concatenate
        // without null checks; the SSH user default follows the same rule.
        return "";
    }

    /**
     * The SSH user of a connection's SSH tunnel, "" when none.
     */
    default String getSshUserName() {
        return "";
    }

    /**
     * How the connection reaches its servers (proxy), or null for the application default.
     */
    default ProxySettings getProxySettings() {
        return null;
    }
}
