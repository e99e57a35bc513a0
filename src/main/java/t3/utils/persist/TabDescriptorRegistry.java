/*
 * Keeps the saved states of restorable components as plain maps keyed by window key. They are read
 * from a JSON file in the app data folder when the single instance is first made, and written back
 * by a shutdown hook. getInstance builds the instance and registers that hook once; the hook first
 * captures the registered components through put, then saves. find answers from the session state
 * manager once it is initialized and uses the loaded map only before then. put, find and save
 * share the map under the instance lock.
 */
package t3.utils.persist;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import app.utils.AppDirectories;
import app.utils.AppRuntime;
import t3.utils.services.SessionStateManager;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.PersistableRegistry;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The saved states of the session's restorable components (the main window's layout, ...), by
 * their window key. They are read from the state file on first use and written back when the
 * program exits, from the components registered at that time.
 */
public final class TabDescriptorRegistry {

    /**
     * Also names the sibling temporary file that save writes first, with ".tmp" appended.
     */
    static final String FILE_NAME = "window-states.json";

    /**
     * Pretty printing keeps the stored file readable; the same instance parses and writes it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static TabDescriptorRegistry instance;

    private final Path file;
    /**
     * Window key to the property map of its state; insertion order is kept, so a save writes
     * entries in the order they were read or put.
     */
    private final Map<String, Map<String, Object>> states = new LinkedHashMap<>();

    /**
     * Reads the file at once, so a registry whose file is missing or unreadable starts empty; a
     * null path turns both reading and writing off.
     */
    TabDescriptorRegistry(Path file) {
        this.file = file;
        load();
    }

    public static synchronized TabDescriptorRegistry getInstance() {
        if (instance == null) {
            instance = new TabDescriptorRegistry(AppDirectories.resolveAppDataFile(FILE_NAME));
            // Registered only when the instance is first made, so the capture and the save run
            // once at exit, in that order.
            AppRuntime.addShutdownHook(() -> {
                instance.captureRegistered();
                instance.save();
            });
        }
        return instance;
    }

    /**
     * The saved state under the key, or null when there is none: from the last session read at
     * start (cleared when session restore is off) once the start has read it.
     */
    public synchronized TabDescriptorBase find(String key) {
        // Once the session state manager is initialized its answer wins, even a null one, and the
        // map read from the file is no longer consulted.
        if (SessionStateManager.isInitialized()) {
            return SessionStateManager.getInstance().getState(key);
        }
        Map<String, Object> state = states.get(key);
        return state == null ? null : TabDescriptorBase.fromMap(state);
    }

    /** Keeps the state under the key (written on {@link #save()}). */
    public synchronized void put(String key, TabDescriptorBase state) {
        // A null key is ignored, and a null state removes the entry, so the next save no longer
        // writes it.
        if (key == null) {
            return;
        }
        if (state == null) {
            states.remove(key);
        } else {
            states.put(key, state.toMap());
        }
    }

    /** Takes the current states of the registered, restorable components. */
    public void captureRegistered() {
        // The loop itself holds no lock; each put takes the instance lock on its own.
        for (Persistable component : PersistableRegistry.getRegistered()) {
            if (!component.isRestorable()) {
                continue;
            }
            // A component whose state cannot be taken is logged and skipped, so the others are
            // still captured.
            try {
                put(component.getWindowKey(), component.getSavedState());
            } catch (RuntimeException e) {
                Logger.warn(e, "State of {} could not be taken", component.getWindowKey());
            }
        }
    }

    private void load() {
        // A missing file, as on a first run, leaves the map empty without a warning.
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        Type type = new TypeToken<Map<String, Map<String, Object>>>() { }.getType();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Map<String, Map<String, Object>> stored = GSON.fromJson(reader, type);
            // Gson returns null for an empty file; that also leaves the map empty.
            if (stored != null) {
                states.putAll(stored);
            }
        } catch (IOException | RuntimeException e) {
            Logger.warn(e, "Saved window states in {} could not be read", file);
        }
    }

    /** Writes the states to the state file. */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            // Writing a sibling temporary file and then moving it over the target means a failed
            // write leaves the previous file as it was.
            Path tmp = file.resolveSibling(FILE_NAME + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(states, writer);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            Logger.warn(e, "Window states could not be written to {}", file);
        }
    }
}
