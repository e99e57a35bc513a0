/*
 * Holds one process-wide manager whose load step runs the filters registered with AppSettings
 * once. initialize must be called before getInstance, which otherwise throws
 * IllegalStateException.
 */
package t3.utils.settings;

import org.pmw.tinylog.Logger;

/**
 * Loads the user settings once at start, before any window exists, so that every later reader
 * finds them in memory.
 */
public final class SettingsManager {

    private static SettingsManager instance;

    private boolean loaded;

    private SettingsManager() {
    }

    /**
     * Creates the manager; a second call keeps the first one.
     */
    public static synchronized void initialize() {
        if (instance == null) {
            instance = new SettingsManager();
        }
    }

    public static synchronized SettingsManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SettingsManager.initialize() has not been called");
        }
        return instance;
    }

    /**
     * Reads the settings file and applies the registered filters to the values read.
     */
    public synchronized void load() {
        // The loaded flag makes later calls return at once, so the filters are applied only on the
        // first load.
        if (loaded) {
            return;
        }
        long start = System.currentTimeMillis();
        AppSettings settings = AppSettings.getInstance();
        settings.applyFilters();
        loaded = true;
        // The logged time covers getting the AppSettings instance and applying the filters.
        Logger.info("Settings loaded in {} ms", System.currentTimeMillis() - start);
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }
}
