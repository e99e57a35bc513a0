/*
 * Stores a named group of string and boolean preferences in the shared settings store, prefixing
 * every key with the node name and a dot so nodes using the same key names do not collide. A node
 * holds only its name; the values live in AppSettings, and nothing reaches disk until save()
 * writes the whole settings.
 */
package t3.utils.prefs;

import java.util.Set;

import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;

/**
 * The preferences of one part of the program (e.g. "ExportWizard", "ExportTab"): string and
 * boolean values kept in the settings' preference store under "node.key".
 */
public class PreferenceNode {

    private final String name;

    /**
     * Package-private so nodes come from PreferencesStore, which keeps one per name.
     */
    PreferenceNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private SettingsStore store() {
        return AppSettings.getInstance().prefs();
    }

    private String key(String key) {
        // For node "ExportTab" and key "format" the stored key is "ExportTab.format".
        return name + "." + key;
    }

    /** The stored value, or the default when none is stored. */
    public String getProperty(String key, String defaultValue) {
        Set<String> values = store().get(key(key));
        // The store keeps sets of strings; only the first element counts, and a missing or empty
        // set gives the default.
        return values == null || values.isEmpty() ? defaultValue : values.iterator().next();
    }

    public void setProperty(String key, String value) {
        // Same as putString, so a null value removes the key.
        putString(key, value);
    }

    /** Stores the value; null removes it. */
    public void putString(String key, String value) {
        if (value == null) {
            store().remove(key(key));
        } else {
            store().put(key(key), value);
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // Booleans use the store's flag entries under the same prefixed key.
        return store().getFlag(key(key), defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        store().setFlag(key(key), value);
    }

    /** Writes the settings (this node's values with them) to disk. */
    public void save() {
        AppSettings.getInstance().save();
    }
}
