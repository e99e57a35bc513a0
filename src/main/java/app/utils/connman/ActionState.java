/*
 * Captures what the connection manager's current selection permits, so the tool items and menus
 * all read one consistent set of flags. The constructor collects the tree's selected SettingsItem
 * objects, skips any other objects, and then derives every flag from that list and from the
 * window's state.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

/**
 * What the current selection of the connection manager allows, computed once per update of the
 * tool items and menus:
 * <ul>
 * <li>hasItem: at least one entry is selected;</li>
 * <li>hasSelection: exactly one entry is selected;</li>
 * <li>isShared: a selected entry is a shared resource (team sharing) or managed centrally;</li>
 * <li>isReadOnly: the top-level folder is selected (it cannot be edited, deleted or exported);</li>
 * <li>isFolder: new entries can be put where the selection is (no selected entry is managed
 * centrally or shared);</li>
 * <li>isMutable: a selected connection is managed centrally (only its SSL/SSH can change);</li>
 * <li>isLocked: the single selected entry cannot be connected to (a folder, or a connection the
 * connection policy refuses);</li>
 * <li>isExportable: the manager accepts actions now (not while connecting).</li>
 * </ul>
 */
final class ActionState {

    final boolean hasItem;
    final boolean hasSelection;
    final boolean isShared;
    final boolean isReadOnly;
    final boolean isFolder;
    final boolean isMutable;
    final boolean isLocked;
    final boolean isExportable;

    ActionState(ConnectionManagerWindow window, boolean modal) {
        List<SettingsItem> items = new ArrayList<>();
        // An absent or disposed tree gives an empty list; then every flag derived from the
        // selection comes out false, except isFolder, which comes out true.
        if (window.treeView != null && !window.treeView.isDisposed()) {
            for (Object selected : window.treeView.getSelectedItems()) {
                if (selected instanceof SettingsItem item) {
                    items.add(item);
                }
            }
        }
        hasItem = !items.isEmpty();
        hasSelection = items.size() == 1;
        // A connection that is not a folder and has an owner id counts as centrally managed.
        isMutable = items.stream().anyMatch(i -> i instanceof ConnectionConfig c && !c.isFolder() && c.getOwnerId() != null);
        // A centrally managed entry is also counted as shared, so isShared is true whenever
        // isMutable is.
        isShared = isMutable || items.stream().anyMatch(i -> i.getResource() != null && i.getResource().isShared());
        isReadOnly = items.stream().anyMatch(SettingsItem::isRootFolder);
        // One shared entry in a selection of several is enough: isShared becomes true and isFolder
        // false.
        isFolder = !isShared && !isMutable;
        SettingsItem single = hasSelection ? items.get(0) : null;
        // Defined for a single selection only; with none or several entries selected, isLocked is
        // false.
        isLocked = single != null && (single.isFolder()
                || (single instanceof ConnectionConfig config && !ConnectionManagerWindow.isAllowed(config)));
        // Both modal and the manager's enabled state must hold.
        isExportable = modal && window.isManagerEnabled();
    }
}
