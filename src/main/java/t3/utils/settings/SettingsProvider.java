/*
 * Maps each group name to a single UserPreferences object, created on first request and reused
 * afterwards.
 */
package t3.utils.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the named groups of the user's preferences (the layout of a view, its last choices);
 * each name has one group for the whole program.
 */
public final class SettingsProvider {

    private static final SettingsProvider INSTANCE = new SettingsProvider();

    private final Map<String, UserPreferences> groups = new ConcurrentHashMap<>();

    private SettingsProvider() {
    }

    public static SettingsProvider getInstance() {
        return INSTANCE;
    }

    /** The preferences group of the name (e.g. "CollTabQB", the collection tab's query builder). */
    public UserPreferences getPreferences(String name) {
        // computeIfAbsent makes creation atomic, so concurrent callers with the same name never
        // get two groups; the group's section is named userPreferences. plus the name.
        return groups.computeIfAbsent(name, UserPreferences::new);
    }
}
