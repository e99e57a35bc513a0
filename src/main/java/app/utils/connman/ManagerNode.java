package app.utils.connman;

import java.util.UUID;

import app.explorer.tree.ResourceItem;
import t3.access.AccessManager;
import t3.explorer.tree.nodes.ColorItem;
import t3.explorer.tree.nodes.FolderItem;
import t3.utils.gui.icons.IconKey;

/**
 * A node of the connection manager's tree: one saved connection or folder. Its parent node is the
 * folder it lies in; a folder node has its entries as children.
 */
class ManagerNode extends ResourceItem implements ColorItem {

    final SettingsItem item;

    ManagerNode(SettingsItem item) {
        super(item.getName());
        this.item = item;
    }

    SettingsItem getItem() {
        return item;
    }

    @Override
    public UUID getId() {
        return item.getId();
    }

    @Override
    public ConnectionConfig.ColorSettings getColor() {
        return item instanceof ConnectionConfig config ? config.getColorSettings() : new ConnectionConfig.ColorSettings();
    }

    boolean isFolder() {
        return item.isFolder();
    }

    ManagerNode parentNode() {
        return getParent() instanceof ManagerNode parent ? parent : null;
    }

    @Override
    public boolean isExpandable() {
        return item.isFolder();
    }

    @Override
    public IconKey getIcon() {
        return item.isFolder() ? IconKey.LocalFolder : IconKey.Server;
    }

    /**
     * A connection managed centrally (by an account) is of the kind {@link FolderItem}: only its
     * SSL and SSH settings can be changed here.
     */
    @Override
    public Object getKind() {
        if (item instanceof ConnectionConfig config && !config.isFolder() && config.getOwnerId() != null) {
            return (FolderItem) () -> {
                return AccessManager.getInstance().findConnection(config.getParentId()).map(ConnectionConfig::getName).orElse("");
            };
        }
        return super.getKind();
    }

    @Override
    public String toString() {
        return item.getName();
    }
}
