/*
 * Describes where the resource tree finds saved connections and how it checks the names of new
 * entries. Only the root and the validator must be implemented. The two defaults ignore their
 * argument and return the root, so a store that keeps no separate folders for shared folders or
 * repositories puts everything at the top level.
 */
package t3.utils.connman.store;

import org.eclipse.jface.dialogs.IInputValidator;

import app.utils.connman.SettingsItem;
import sharing.SharedEntity;
import t3.domain.ItemCount;

/**
 * A store of saved connections and connection folders, as the resource tree needs it: the folder
 * new connections go to (by default, in a shared folder or in a Git repository) and the check of
 * entry names.
 */
public interface SettingsStore {

    /** Checks a new name of a connection or folder; null means valid. */
    IInputValidator getNameValidator();

    /** The top-level folder. */
    SettingsItem getRootItem();

    /** The folder that holds the connections of a shared folder (the top-level one by default). */
    default SettingsItem getFolderItem(SharedEntity folder) {
        return getRootItem();
    }

    /** The folder that holds the connections of a Git repository (the top-level one by default). */
    default SettingsItem getRepositoryItem(ItemCount repository) {
        return getRootItem();
    }
}
