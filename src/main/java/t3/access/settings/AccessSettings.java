/*
 * Reads and writes the Access Manager flags, endpoint and remote tool URLs in the shared
 * AppSettings preferences. Every setter writes its key and then calls
 * AppSettings.getInstance().save(), so each change is persisted at once, while getters read
 * through store() on every call and keep nothing themselves. getInstance and getSettings return
 * the same instance.
 */
package t3.access.settings;

import java.util.LinkedHashSet;
import java.util.Set;

import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsStore;

/**
 * The user's Access Manager choices kept with the application settings: whether Access Manager is
 * used, its endpoint, and the remote task servers the desktop may send tasks to.
 */
public final class AccessSettings {

    static final String ENABLED_KEY = "accessManager.enabled";
    static final String SERVER_URL_KEY = "accessManager.serverUrl";
    static final String LENS_TOOLS_ENABLED_KEY = "accessManager.lensToolsEnabled";
    static final String LENS_TOOL_URLS_KEY = "accessManager.lensToolUrls";

    private static final AccessSettings INSTANCE = new AccessSettings();

    private AccessSettings() {
    }

    public static AccessSettings getInstance() {
        return INSTANCE;
    }

    public static AccessSettings getSettings() {
        return INSTANCE;
    }

    private static SettingsStore store() {
        return AppSettings.getInstance().prefs();
    }

    public boolean isEnabled() {
        // A missing key reads as false, so Access Manager stays off until it is set.
        return store().getFlag(ENABLED_KEY, false);
    }

    public void setEnabled(boolean enabled) {
        store().setFlag(ENABLED_KEY, enabled);
        AppSettings.getInstance().save();
    }

    public void setServerUrl(String url) {
        // A null URL removes the key instead of storing null.
        if (url == null) {
            store().remove(SERVER_URL_KEY);
        } else {
            store().put(SERVER_URL_KEY, url);
        }
        AppSettings.getInstance().save();
    }

    public boolean isLensToolsEnabled() {
        return store().getFlag(LENS_TOOLS_ENABLED_KEY, false);
    }

    public void setLensToolsEnabled(boolean enabled) {
        store().setFlag(LENS_TOOLS_ENABLED_KEY, enabled);
        AppSettings.getInstance().save();
    }

    /**
     * The base URLs of the remote tool servers, in the order added (a modifiable copy).
     */
    public Set<String> getLensToolUrls() {
        Set<String> urls = store().get(LENS_TOOL_URLS_KEY);
        // The copy keeps callers from changing the stored set; a missing key gives an empty set.
        return urls == null ? new LinkedHashSet<>() : new LinkedHashSet<>(urls);
    }

    public void setLensToolUrls(Set<String> urls) {
        // Stores a copy, so later changes to the caller's set are not saved; null stores an empty
        // set rather than removing the key.
        store().put(LENS_TOOL_URLS_KEY, urls == null ? new LinkedHashSet<>() : new LinkedHashSet<>(urls));
        AppSettings.getInstance().save();
    }
}
