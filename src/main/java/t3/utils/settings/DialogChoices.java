/*
 * Stores the button index each "don't ask again" dialog remembers in the settings section
 * "dialogChoices", reading and writing through the owning AppSettings. Every change marks that
 * section changed and writes the settings file at once.
 */
package t3.utils.settings;

import com.google.gson.JsonElement;

/**
 * Button indexes remembered by "don't ask again" dialogs, keyed by the dialog's remember key.
 */
public class DialogChoices {

    private static final String SECTION = "dialogChoices";

    private final AppSettings owner;

    DialogChoices(AppSettings owner) {
        this.owner = owner;
    }

    /**
     * Returns the remembered button index, or -1 when no choice is remembered for the key.
     */
    public int get(String rememberKey) {
        JsonElement element = owner.section(SECTION).get(rememberKey);
        // A key that was never stored and a key stored as JSON null both count as no choice.
        return element == null || element.isJsonNull() ? -1 : element.getAsInt();
    }

    public void put(String rememberKey, int index) {
        owner.section(SECTION).addProperty(rememberKey, index);
        owner.changed(SECTION);
        owner.save();
    }

    /**
     * Forgets all remembered choices, so every "don't ask again" dialog asks again.
     */
    public void clear() {
        // The key names are copied first so that removing them does not alter the set being
        // iterated.
        java.util.List<String> keys = new java.util.ArrayList<>(owner.section(SECTION).keySet());
        keys.forEach(owner.section(SECTION)::remove);
        owner.changed(SECTION);
        owner.save();
    }

    /** How many choices are remembered. */
    public int size() {
        return owner.section(SECTION).size();
    }
}
