/*
 * Keeps a bounded, newest-first list of query history entries in memory and mirrors it to a
 * settings file. The file is read lazily on the first call of any public method through
 * ensureLoaded. Every change is written back whole by persist, which stores a VERSION marker and
 * an ENTRIES list of string maps that ensureLoaded reads back in the same order. All public
 * methods synchronize on the store, so the list and the loaded flag are only touched under that
 * lock.
 */
package t3.eldanex.gui.history;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import app.utils.SettingsStore;
import t3.eldanex.gui.query.QueryTarget;

/**
 * The query history of one kind of query tab: the queries that ran, newest first, kept in
 * "&lt;name&gt;-history.settings" in the roaming app directory. Running the newest query again only
 * moves its time.
 */
public class HistoryStore {

    /** The most entries kept; older ones are dropped. */
    public static final int MAX_ENTRIES = 500;
    /** How many of the newest entries are listed when not all are asked for. */
    public static final int RECENT_ENTRIES = 100;

    private final String name;
    private final Path file;
    /**
     * Newest first: index 0 is the latest query, and the file keeps the same order.
     */
    private final List<HistoryEntry> entries = new ArrayList<>();
    /**
     * Set once the file has been read or tried, so later calls never read it again.
     */
    private boolean loaded;

    public HistoryStore(String name) {
        this(name, null);
    }

    /** A history kept in the given file; null means the default file of the name. */
    public HistoryStore(String name, Path file) {
        this.name = name;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    /** Records a query that ran; it becomes the newest entry. */
    public synchronized void add(HistoryEntry entry) {
        // Blank or missing query text is ignored, which is why every stored entry has text that
        // loadEntries can search.
        if (entry == null || entry.getQueryText() == null || entry.getQueryText().isBlank()) {
            return;
        }
        ensureLoaded();
        // Only the newest entry is compared; an equal query further down stays, and the new one is
        // added on top.
        if (!entries.isEmpty() && entries.get(0).isSameAs(entry)) {
            entries.remove(0);
        }
        entries.add(0, entry);
        // Trims from the oldest end; with 500 entries, adding a 501st drops the one now at index
        // 500.
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }
        persist();
    }

    /**
     * The entries whose text contains the keyword (ignoring case), newest first; all of them with
     * showAll, otherwise the newest {@value #RECENT_ENTRIES}.
     */
    public synchronized List<HistoryEntry> loadEntries(String keyword, boolean showAll) {
        ensureLoaded();
        // Lowercases with Locale.ROOT on both sides so matching does not depend on the user's
        // locale; a null or empty keyword matches everything. For example, keyword "Find" matches
        // "db.users.find()".
        String needle = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        List<HistoryEntry> result = new ArrayList<>();
        for (HistoryEntry entry : entries) {
            if (needle.isEmpty() || entry.getQueryText().toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(entry);
                // The cap counts matches, not scanned entries, so without showAll the result holds
                // at most 100 matching entries.
                if (!showAll && result.size() >= RECENT_ENTRIES) {
                    break;
                }
            }
        }
        return result;
    }

    public synchronized List<HistoryEntry> getEntries() {
        ensureLoaded();
        // A copy, so callers can't change the history without going through the store.
        return new ArrayList<>(entries);
    }

    /** Removes the given entries; true when the history changed and was saved. */
    public synchronized boolean removeEntries(List<?> items) {
        ensureLoaded();
        if (items == null || items.isEmpty()) {
            return false;
        }
        // Items may be entries or other objects; an entry is removed when its id matches that of a
        // given entry, or when the list contains it by equals.
        List<UUID> ids = items.stream()
                .filter(HistoryEntry.class::isInstance)
                .map(item -> ((HistoryEntry) item).getId())
                .toList();
        boolean removed = entries.removeIf(entry -> ids.contains(entry.getId()) || items.contains(entry));
        // persist runs only when something was removed; false also comes back when there is no
        // file or saving fails.
        return removed && persist();
    }

    public synchronized void clearEntries() {
        ensureLoaded();
        entries.clear();
        persist();
    }

    /** Builds the entry of a stored history item; subclasses create their own entry type. */
    protected HistoryEntry createEntry(String text, String typeId, Instant created) {
        return new HistoryEntry(text, typeId, created);
    }

    private Path storeFile() {
        return file != null ? file : AppDirectories.resolveRoamingFile(name + "-history.settings");
    }

    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        // Marked before reading, so a file that can't be read is not retried on every call, and
        // the history just starts empty.
        loaded = true;
        Path path = storeFile();
        Map<?, ?> root = path == null ? null : SettingsStore.getInstance().load(path);
        // Anything but a map with an ENTRIES list leaves the history empty.
        if (root == null || !(root.get("ENTRIES") instanceof List<?> list)) {
            return;
        }
        for (Object item : list) {
            if (item instanceof Map<?, ?> map && map.get("text") != null) {
                try {
                    // Text is required and type may be missing; created must parse as an ISO
                    // instant and id as a UUID, otherwise the exception skips just this item.
                    HistoryEntry entry = createEntry(String.valueOf(map.get("text")),
                            map.get("type") == null ? null : String.valueOf(map.get("type")),
                            Instant.parse(String.valueOf(map.get("created"))));
                    entry.setId(UUID.fromString(String.valueOf(map.get("id"))));
                    if (map.get("connection") != null) {
                        // A target is restored only when a connection id was stored; database and
                        // collection must be strings or absent, as a failed cast also skips the
                        // item.
                        entry.setTarget(new QueryTarget(UUID.fromString(String.valueOf(map.get("connection"))),
                                (String) map.get("database"), (String) map.get("collection")));
                    }
                    entries.add(entry);
                } catch (RuntimeException e) {
                    Logger.warn(e, "Skipping a history entry that could not be read");
                }
            }
        }
    }

    /**
     * Writes the whole list each time, mapping fields to the keys ensureLoaded reads; optional
     * values are left out rather than stored as null. Returns the result of SettingsStore.save, or
     * false when no file can be resolved.
     */
    private boolean persist() {
        Path path = storeFile();
        if (path == null) {
            return false;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (HistoryEntry entry : entries) {
            Map<String, String> map = new LinkedHashMap<>();
            map.put("id", entry.getId().toString());
            map.put("text", entry.getQueryText());
            if (entry.getType() != null) {
                map.put("type", entry.getType());
            }
            map.put("created", entry.getCreated().toString());
            QueryTarget target = entry.getConnectionRef();
            if (target != null) {
                map.put("connection", target.getConnectionId().toString());
                if (target.getDatabaseName() != null) {
                    map.put("database", target.getDatabaseName());
                }
                if (target.getCollectionName() != null) {
                    map.put("collection", target.getCollectionName());
                }
            }
            list.add(map);
        }
        Map<String, Object> root = new HashMap<>();
        root.put("VERSION", 1);
        root.put("ENTRIES", list);
        return SettingsStore.getInstance().save(path, root);
    }
}
