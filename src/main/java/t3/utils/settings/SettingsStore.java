/*
 * Gives typed access to one named JSON object section inside AppSettings, converting values with
 * Gson in both directions. Writes only edit the in-memory section and call the owner's changed
 * with the section name; the file is written only when AppSettings.save runs. Readers treat a
 * missing key and a JSON null alike as absent and return null, 0 or the given default. The int,
 * flag and int-array helpers all go through the generic put, so every value is kept in Gson's JSON
 * form.
 */
package t3.utils.settings;

import java.util.LinkedHashSet;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.pmw.tinylog.Logger;

/**
 * One named section of the application settings (flags, layout weights, UI state, remembered ids): a
 * key-value map that is written with the rest of {@link AppSettings} on save.
 */
public class SettingsStore {

    private static final Gson GSON = new Gson();

    private final AppSettings owner;
    private final String name;

    SettingsStore(AppSettings owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    private JsonObject section() {
        return owner.section(name);
    }

    private JsonElement value(String key) {
        JsonElement element = section().get(key);
        // Treating JSON null as absent lets a put of a null value read back as unset, since Gson
        // turns null into JSON null.
        return element == null || element.isJsonNull() ? null : element;
    }

    /**
     * Returns the set of strings stored under the key, or null when nothing is stored.
     */
    public Set<String> get(String key) {
        JsonElement element = value(key);
        if (element == null) {
            return null;
        }
        // An array becomes its items in order with duplicates dropped, e.g. ["a","b","a"] gives
        // {a, b}; a lone number 5 gives {"5"}.
        Set<String> result = new LinkedHashSet<>();
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(e -> result.add(e.getAsString()));
        } else {
            result.add(element.getAsString());
        }
        return result;
    }

    /**
     * Stores any value (collections, arrays, numbers, strings) under the key.
     */
    public void put(String key, Object value) {
        section().add(key, GSON.toJsonTree(value));
        owner.changed(name);
    }

    public void remove(String key) {
        // changed is signalled only when a value was actually removed.
        if (section().remove(key) != null) {
            owner.changed(name);
        }
    }

    /**
     * Returns the stored int, or 0 when nothing (or no number) is stored.
     */
    public int getInt(String key) {
        JsonElement element = value(key);
        try {
            // A stored string such as "abc" makes getAsInt throw, which is logged and turned into
            // 0.
            return element == null ? 0 : element.getAsInt();
        } catch (RuntimeException e) {
            Logger.warn("Setting {}.{} is not a number: {}", name, key, element);
            return 0;
        }
    }

    public void setInt(String key, int value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public boolean getFlag(String key, boolean defaultValue) {
        JsonElement element = value(key);
        return element == null ? defaultValue : element.getAsBoolean();
    }

    public void setFlag(String key, boolean value) {
        put(key, value);
    }

    /**
     * Returns the int array stored under the key, or the given default when none is stored or the
     * stored value is not an int array.
     */
    public int[] get(String key, int[] defaultValue) {
        JsonElement element = value(key);
        if (element == null) {
            return defaultValue;
        }
        try {
            // Gson fails on anything that is not an array of numbers, e.g. a stored string, and
            // the default is returned instead.
            return GSON.fromJson(element, int[].class);
        } catch (RuntimeException e) {
            Logger.warn("Setting {}.{} is not an int array: {}", name, key, element);
            return defaultValue;
        }
    }

    public void put(String key, int[] value) {
        put(key, (Object) value);
    }

    public int[] getIntArray(String key, int[] defaultValue) {
        return get(key, defaultValue);
    }

    public void putIntArray(String key, int[] value) {
        put(key, value);
    }

    /**
     * Returns the button index remembered for a "don't ask again" dialog, or a negative number when
     * no choice is remembered.
     */
    public int getRemembered(String preference) {
        return owner.getDialogChoices().get(preference);
    }
}
