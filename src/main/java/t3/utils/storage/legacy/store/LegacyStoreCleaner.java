/*
 * Keeps a map from source UUID to StoredEntry in one XML file, through a lazily created singleton.
 * Every public method first calls load, which reads the file at most once per instance. setOption
 * saves the whole map after each change, and cleanUp drops empty entries and deletes the file when
 * nothing is left. All access to the map goes through the instance monitor. Once a read has
 * failed, readFailed blocks every later write and the delete, so an unreadable file stays on disk
 * unchanged.
 */
package t3.utils.storage.legacy.store;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import app.utils.AppDirectories;

/**
 * The stored options per source (a collection, known by its id), kept in source-options.xml in the
 * application's data folder; a source without stored options has no entry.
 */
public final class LegacyStoreCleaner {

    private static final String FILE_NAME = "source-options.xml";
    private static LegacyStoreCleaner instance;

    private final Path file;
    /**
     * Keyed by UUID in memory; save writes the keys as strings, and load parses them back.
     */
    private final Map<UUID, StoredEntry> entries = new HashMap<>();
    /**
     * Set before reading, so a missing or failed file is not read again later.
     */
    private boolean loaded;
    private boolean readFailed;

    LegacyStoreCleaner(Path file) {
        this.file = file;
    }

    public static synchronized LegacyStoreCleaner getInstance() {
        if (instance == null) {
            // The package-private constructor lets code in this package supply its own path; the
            // singleton uses the app data folder.
            instance = new LegacyStoreCleaner(AppDirectories.resolveAppDataFile(FILE_NAME));
        }
        return instance;
    }

    /** The options stored for the source; null when none are. */
    public synchronized StoredEntry getEntry(UUID sourceId) {
        load();
        return sourceId == null ? null : entries.get(sourceId);
    }

    /** Stores an option of the source; a null value removes it, and the entry goes with its last option. */
    public synchronized void setOption(UUID sourceId, String key, Object value) {
        load();
        // An entry is created even when removing a key; the isEmpty check below discards it again.
        StoredEntry entry = entries.computeIfAbsent(sourceId, id -> new StoredEntry());
        if (value == null) {
            entry.getOptions().remove(key);
        } else {
            entry.getOptions().put(key, value);
        }
        // Removing the last option drops the whole entry, so getEntry then returns null rather
        // than an empty entry.
        if (entry.getOptions().isEmpty()) {
            entries.remove(sourceId);
        }
        save();
    }

    /**
     * Removes what the store keeps that no longer applies: entries without options, and the store
     * file itself when no entry is left.
     */
    public static void cleanUp() {
        LegacyStoreCleaner store = getInstance();
        // Locks the same monitor as the synchronized instance methods, so this cannot interleave
        // with getEntry or setOption.
        synchronized (store) {
            store.load();
            // An entry can be empty here if a caller emptied the live map returned through
            // getEntry.
            store.entries.values().removeIf(entry -> entry.getOptions().isEmpty());
            if (store.entries.isEmpty()) {
                try {
                    // After a failed read the file's content never reached memory, so the file is
                    // kept.
                    if (store.file != null && !store.readFailed) {
                        Files.deleteIfExists(store.file);
                    }
                } catch (IOException e) {
                    Logger.warn(e, "Could not delete {}", store.file);
                }
            } else {
                store.save();
            }
        }
    }

    private static XStream xstream() {
        XStream xstream = new XStream();
        // XStream creates only the listed types: StoredEntry plus java.util and java.lang classes.
        // An option value of any other type fails to read, which sets readFailed.
        xstream.allowTypes(new Class[] {StoredEntry.class});
        xstream.allowTypesByWildcard(new String[] {"java.util.**", "java.lang.**"});
        return xstream;
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // The file must hold a Map at its root; any other root object loads nothing but does
            // not count as a failure.
            if (xstream().fromXML(reader) instanceof Map<?, ?> stored) {
                stored.forEach((key, value) -> {
                    if (value instanceof StoredEntry entry) {
                        // A key that is not a UUID throws, which ends the read and sets
                        // readFailed; entries put before it stay in memory.
                        entries.put(UUID.fromString(String.valueOf(key)), entry);
                    }
                });
            }
        } catch (IOException | RuntimeException e) {
            readFailed = true;
            Logger.error(e, "Could not read the stored source options from {}", file);
        }
    }

    private void save() {
        if (file == null || readFailed) {
            return;
        }
        // Writes the full map every time, replacing the file. A failure is only logged, so
        // setOption never reports it to its caller.
        Map<String, StoredEntry> stored = new HashMap<>();
        entries.forEach((id, entry) -> stored.put(id.toString(), entry));
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                xstream().toXML(stored, writer);
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not save the stored source options to {}", file);
        }
    }
}
