/*
 * Keeps a most-recent-first list of file paths for one editor tab kind in the application settings
 * store, under the key given at construction. addRecentFile rebuilds the whole list from what
 * getRecentFiles returns, so both methods share no state but the store entry.
 */
package t3.eldanex.gui.store;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import t3.utils.settings.AppSettings;

/**
 * The files an editor tab kind (e.g. the SQL tab) opened or saved lately, newest first, kept in
 * the settings' store under the kind's key.
 */
public class TabStore {

    /** How many recent files are kept. */
    public static final int MAX_RECENT_FILES = 10;

    /**
     * Settings store key under which this kind's list is saved; two TabStores with the same key
     * share one list.
     */
    private final String key;

    public TabStore(String key) {
        this.key = key;
    }

    /** Puts the file first in the recent list; null paths are ignored. */
    public void addRecentFile(String path) {
        // Blank paths are ignored as well as null ones.
        if (path == null || path.isBlank()) {
            return;
        }
        // The new path goes in first and the LinkedHashSet drops its older copy while keeping
        // order: stored [b, a] plus a gives [a, b].
        Set<String> files = new LinkedHashSet<>();
        files.add(path);
        files.addAll(getRecentFiles());
        List<String> kept = new ArrayList<>(files);
        // Only the first MAX_RECENT_FILES entries are stored, so with ten saved paths and a new
        // one the oldest is dropped.
        AppSettings.getInstance().getStore().put(key, kept.subList(0, Math.min(MAX_RECENT_FILES, kept.size())));
    }

    /** The recent files, newest first. */
    public List<String> getRecentFiles() {
        Set<String> stored = AppSettings.getInstance().getStore().get(key);
        // A missing entry yields an empty immutable list; otherwise a new ArrayList is returned,
        // so callers can change it without touching the store.
        return stored == null ? List.of() : new ArrayList<>(stored);
    }
}
