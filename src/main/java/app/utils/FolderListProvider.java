/*
 * Keeps a folder combo in step with the list from getFolders(). The combo gets one item per list
 * entry, in list order, so a combo index is also a list index. selectAssignedResource fills the
 * combo and selects an entry. assignedResource maps the selection back to an IMongoConfig. Both
 * read getFolders() again on each call, so the list must not change between filling and reading.
 */
package app.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.swt.widgets.Combo;

import t3.nodes.IMongoConfig;

/**
 * A dialog with a folder combo (where a connection or query is saved). The combo shows the
 * provider's folders in list order, each labelled with its path ("Local resources / A / B"), so
 * combo index and list index match.
 */
public interface FolderListProvider {

    /**
     * The folders the combo offers.
     */
    List<?> getFolders();

    /**
     * The folder chosen in the combo, or null when none (or an entry that is no folder).
     */
    default IMongoConfig assignedResource(Combo combo) {
        if (combo == null || combo.isDisposed()) {
            return null;
        }
        // This is -1 when nothing is selected. The bounds check below turns that into null.
        int index = combo.getSelectionIndex();
        List<?> folders = getFolders();
        if (index < 0 || index >= folders.size()) {
            return null;
        }
        Object folder = folders.get(index);
        return folder instanceof IMongoConfig config ? config : null;
    }

    /**
     * The id of the folder chosen in the combo, or null.
     */
    default UUID assignedResourceId(Combo combo) {
        IMongoConfig folder = assignedResource(combo);
        return folder == null ? null : folder.getConfigId();
    }

    /**
     * Fills the combo with the folders and selects the given one; without one (or an unknown one)
     * the top-level folder. The selection is announced to the combo's listeners.
     */
    default void selectAssignedResource(Combo combo, IMongoConfig folder) {
        if (combo == null || combo.isDisposed()) {
            return;
        }
        List<?> folders = getFolders();
        // Clearing before refilling keeps combo indexes aligned with list indexes.
        combo.removeAll();
        int selected = -1;
        int root = -1;
        for (int i = 0; i < folders.size(); i++) {
            Object entry = folders.get(i);
            if (entry instanceof IMongoConfig config) {
                // Every entry adds exactly one item, and a non-folder entry adds its
                // String.valueOf text. Without this the indexes would drift apart.
                combo.add(folderPath(config, folders));
                // Folders are matched by config id, not by identity. If several entries share the
                // id, the last one wins.
                if (folder != null && Objects.equals(config.getConfigId(), folder.getConfigId())) {
                    selected = i;
                }
                // The fallback is the first folder without a parent id.
                if (root < 0 && config.getParentConfigId() == null) {
                    root = i;
                }
            } else {
                combo.add(String.valueOf(entry));
            }
        }
        int index = selected >= 0 ? selected : root;
        if (index >= 0) {
            combo.select(index);
            // Passing a null event makes SWT build one, so selection listeners run as if the user
            // had chosen the entry.
            combo.notifyListeners(org.eclipse.swt.SWT.Selection, null);
        }
    }

    /**
     * The folder's path from the top-level folder, joined with " / ".
     */
    static String folderPath(IMongoConfig folder, List<?> folders) {
        // A lookup by id is built on each call, so filling a combo with n folders costs about n²
        // steps.
        Map<UUID, IMongoConfig> byId = new HashMap<>();
        for (Object entry : folders) {
            if (entry instanceof IMongoConfig config && config.getConfigId() != null) {
                byId.put(config.getConfigId(), config);
            }
        }
        List<String> names = new ArrayList<>();
        IMongoConfig current = folder;
        // A broken parent chain (a cycle) is cut after as many steps as there are folders.
        for (int guard = 0; current != null && guard <= folders.size(); guard++) {
            names.add(0, current.getName());
            current = current.getParentConfigId() == null ? null : byId.get(current.getParentConfigId());
        }
        return String.join(" / ", names);
    }
}
