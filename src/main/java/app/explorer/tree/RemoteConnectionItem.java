/*
 * Wraps one connection-store entry. For a folder, the constructor recursively builds items for its
 * ConnectionConfig children from the same hierarchy, so the whole subtree exists as soon as the
 * item does. Name, icon, expandability and write access are read from the config on each call.
 */
package app.explorer.tree;

import java.util.concurrent.CompletableFuture;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionStore;
import app.utils.connman.SettingsItem;
import t3.utils.gui.icons.IconKey;

/**
 * A saved MongoDB connection (or connection folder) of the connection manager in a resource tree;
 * a folder holds the items of its entries.
 */
public class RemoteConnectionItem extends ResourceItem {

    private final ConnectionConfig config;

    public RemoteConnectionItem(ConnectionConfig config, ConnectionStore.Hierarchy hierarchy) {
        super(config.getName());
        this.config = config;
        if (config.isFolder()) {
            // Settings entries that are not connections are skipped; nesting depth is limited only
            // by the hierarchy.
            for (SettingsItem child : hierarchy.getChildren(config)) {
                if (child instanceof ConnectionConfig childConfig) {
                    addChild(new RemoteConnectionItem(childConfig, hierarchy));
                }
            }
        }
    }

    public String getId() {
        return config.getId().toString();
    }

    public boolean isFolder() {
        return config.isFolder();
    }

    /** Saved connections may be changed unless their folder is managed elsewhere. */
    public boolean isModifiable() {
        return config.isWritable();
    }

    public CompletableFuture<ConnectionConfig> getConnectionAsync() {
        // The config is already in hand, so the future is complete before it is returned, and join
        // or get never waits.
        return CompletableFuture.completedFuture(config);
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public IconKey getIcon() {
        return config.isFolder() ? IconKey.OpenConnectionsTreeFolder : IconKey.Server;
    }

    @Override
    public boolean isExpandable() {
        // Folders expand even when empty, unlike the default rule, which needs children.
        return config.isFolder();
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitRemoteConnection(this);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the config id, so two items for the same saved connection are equal wherever
        // they sit and whatever their name.
        return o instanceof RemoteConnectionItem other && config.getId().equals(other.config.getId());
    }

    @Override
    public int hashCode() {
        return config.getId().hashCode();
    }
}
