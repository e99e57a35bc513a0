/*
 * Single-method callback; AiPreferences wraps one so that it reacts only when the changed set
 * contains "prefs".
 */
package t3.utils.settings;

import java.util.Set;

/**
 * Told which setting keys changed each time {@link AppSettings} is saved (for example "shortcutManager").
 */
@FunctionalInterface
public interface ShortcutChangeListener {

    void settingsChanged(Set<String> changedKeys);
}
