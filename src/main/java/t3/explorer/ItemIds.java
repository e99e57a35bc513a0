/*
 * Turns a tree element into the string id used to match it again: a SettingsItem's id, or
 * otherwise its toString.
 */
package t3.explorer;

import app.utils.connman.SettingsItem;

/**
 * The ids trees use to find entries again (selection, highlighting, expansion): the saved
 * entry's id as a string.
 */
public final class ItemIds {

    private ItemIds() {
    }

    /**
     * The id of a saved entry (connection or folder); for anything else its string form.
     */
    public static String idOf(Object item) {
        if (item instanceof SettingsItem settingsItem) {
            // A SettingsItem without an id gives null, just like a null item.
            return settingsItem.getId() == null ? null : settingsItem.getId().toString();
        }
        return item == null ? null : item.toString();
    }
}
