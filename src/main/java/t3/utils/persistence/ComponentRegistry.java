/*
 * Stores panel states as JSON strings in the application settings' UI state, each under its key
 * with "component." in front, and reads them back into descriptors. getState parses the first
 * stored string; saveState writes or removes it.
 */
package t3.utils.persistence;

import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import t3.utils.settings.AppSettings;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Saved states of long-lived panels (such as the global AI helper), by key, kept with the application settings so
 * they survive a restart.
 */
public final class ComponentRegistry {
    private static final ComponentRegistry INSTANCE = new ComponentRegistry();
    private static final Gson GSON = new Gson();

    private ComponentRegistry() {
    }

    public static ComponentRegistry getInstance() {
        return INSTANCE;
    }

    /** The state saved under the key, or null. */
    public TabDescriptorBase getState(String key) {
        // The UI state holds a set of strings per key; only its first element is read.
        java.util.Set<String> stored = AppSettings.getInstance().getUiState().get(stateKey(key));
        // A missing or empty entry means no saved state.
        if (stored == null || stored.isEmpty()) {
            return null;
        }
        Map<String, Object> map = GSON.fromJson(stored.iterator().next(), new TypeToken<Map<String, Object>>() { }.getType());
        return TabDescriptorBase.fromMap(map);
    }

    /** Saves the state under the key (null removes it). */
    public void saveState(String key, TabDescriptorBase state) {
        // A null state removes the entry instead of storing JSON for null.
        if (state == null) {
            AppSettings.getInstance().getUiState().remove(stateKey(key));
        } else {
            AppSettings.getInstance().getUiState().put(stateKey(key), GSON.toJson(state.toMap()));
        }
    }

    /**
     * The prefix keeps these entries apart from other UI state; key "aiHelper" is stored as
     * "component.aiHelper".
     */
    private static String stateKey(String key) {
        return "component." + key;
    }
}
