/*
 * A single instance, created by initialize(Path), loads the state file, a JSON object mapping each
 * component key to its property map, into restored. Components read their state back through
 * getState. start() on the UI thread records the display and schedules save, which collects states
 * from PersistableRegistry on that display's thread. write then replaces the file through a
 * temporary file. initialize must run before getInstance, and stop ends the autosave so that start
 * can be called again.
 */
package t3.utils.services;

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
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import app.utils.NamedThread;
import t3.utils.swt.SwtUtils;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.PersistableRegistry;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The state of the last session (main window layout, open tabs): read from the state file at
 * start, handed to the components that rebuild themselves from it, and written back from the
 * live components every few minutes and at exit.
 */
public final class SessionStateManager {

    /** Interval of the automatic save while the program runs. */
    static final long AUTOSAVE_MINUTES = 5;

    /** Whole numbers read back as Integer (or Long), as the components saved them, others as Double. */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .setObjectToNumberStrategy(in -> {
                // Numbers arrive as text; e.g. "3" gives Integer 3, "5000000000" gives Long, and
                // "2.5" fails Long.parseLong and becomes Double 2.5. Gson's default strategy for
                // Object gives a Double for every number.
                String number = in.nextString();
                try {
                    long value = Long.parseLong(number);
                    // True only when the value survives a round trip through int, i.e. it lies in
                    // int range.
                    if (value == (int) value) {
                        return Integer.valueOf((int) value);
                    }
                    return Long.valueOf(value);
                } catch (NumberFormatException e) {
                    return Double.valueOf(number);
                }
            }).create();
    /**
     * A LinkedHashMap keeps the keys in the order of the file.
     */
    private static final Type STATE_TYPE = new TypeToken<LinkedHashMap<String, Map<String, Object>>>() {
    }.getType();

    /**
     * Guarded by the class lock, since every static method that touches it is static synchronized.
     */
    private static SessionStateManager instance;

    private final Path file;
    private final Map<String, Map<String, Object>> restored = new LinkedHashMap<>();
    private boolean restoreFailed;
    private ScheduledExecutorService autosave;
    private ScheduledFuture<?> autosaveTask;
    /** The UI display, whose thread takes the components' states. */
    private volatile Display display;
    /** The states written by the last save, kept for components whose state can't be taken (disposed). */
    private Map<String, Map<String, Object>> lastSaved = new LinkedHashMap<>();

    private SessionStateManager(Path file) {
        this.file = file;
    }

    /**
     * Reads the state file; a file that can't be read is set aside (renamed .broken) and the
     * session starts empty.
     */
    public static synchronized void initialize(Path file) {
        SessionStateManager manager = new SessionStateManager(file);
        // The file is read before the instance is published, so getInstance never returns a
        // half-read manager.
        manager.read();
        instance = manager;
    }

    /** True once the start has read the last session's state (see {@link #initialize(Path)}). */
    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized SessionStateManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SessionStateManager.initialize() has not been called");
        }
        return instance;
    }

    private void read() {
        // A missing file is not a failure: restoreFailed stays false and the session starts empty.
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // fromJson gives null for an empty file, which leaves restored empty.
            Map<String, Map<String, Object>> states = GSON.fromJson(reader, STATE_TYPE);
            if (states != null) {
                restored.putAll(states);
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            Logger.error(e, "Could not read the session state {}", file);
            restoreFailed = true;
            try {
                // REPLACE_EXISTING overwrites an earlier .broken file, and after the move the next
                // start finds no state file.
                Files.move(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveError) {
                Logger.error(moveError, "Could not set aside {}", file);
            }
        }
    }

    /**
     * True when a state file existed but could not be read.
     */
    public boolean hasRestoreFailed() {
        return restoreFailed;
    }

    /**
     * The saved state of the component with this key, or null when the last session saved none.
     */
    public synchronized TabDescriptorBase getState(String key) {
        Map<String, Object> state = restored.get(key);
        // Builds a new descriptor from the stored map on every call.
        return state == null ? null : TabDescriptorBase.fromMap(state);
    }

    /**
     * Forgets the last session's state (session restore is off).
     */
    public synchronized void clear() {
        restored.clear();
        if (file != null) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                Logger.error(e, "Could not delete the session state {}", file);
            }
        }
    }

    /**
     * Starts saving the state every few minutes; called on the UI thread.
     */
    public synchronized void start() {
        // A second start is ignored.
        if (autosave != null) {
            return;
        }
        // getCurrent is null off the UI thread; save then takes the states on whatever thread it
        // runs on.
        display = Display.getCurrent();
        autosave = Executors.newSingleThreadScheduledExecutor(NamedThread.factory("session-state"));
        // The first save comes after five minutes and each later one five minutes after the
        // previous ends; a single thread with fixed delay means saves never overlap.
        autosaveTask = autosave.scheduleWithFixedDelay(this::save, AUTOSAVE_MINUTES, AUTOSAVE_MINUTES, TimeUnit.MINUTES);
    }

    public synchronized void stop() {
        if (autosaveTask != null) {
            // cancel(false) leaves a running save alone, but shutdownNow then interrupts the
            // worker thread.
            autosaveTask.cancel(false);
        }
        if (autosave != null) {
            autosave.shutdownNow();
        }
        // Clearing both fields lets start schedule again.
        autosave = null;
        autosaveTask = null;
    }

    /**
     * Writes the state of every live component that keeps one, taken on the UI thread; a component
     * whose state can't be taken keeps the state of the last save.
     */
    public void save() {
        // Without a file nothing is saved.
        if (file == null) {
            return;
        }
        Map<String, Map<String, Object>> states = new LinkedHashMap<>();
        Display ui = display;
        // Already on the UI thread, the states are taken directly; from the autosave thread they
        // are handed to the UI thread through SwtUtils.syncExec.
        if (ui == null || Display.getCurrent() == ui) {
            capture(states);
        } else {
            SwtUtils.syncExec(ui, () -> capture(states));
        }
        // capture runs without the lock; only write is synchronized.
        write(states);
    }

    /** The states of the registered components; null under the key of one whose state failed. */
    private static void capture(Map<String, Map<String, Object>> states) {
        for (Persistable component : PersistableRegistry.getRegistered()) {
            try {
                // A component that is not restorable gets no entry, so its state is dropped at the
                // next write.
                if (!component.isRestorable()) {
                    continue;
                }
                TabDescriptorBase state = component.getState();
                if (state != null) {
                    states.put(component.getWindowKey(), state.toMap());
                }
            } catch (RuntimeException e) {
                Logger.error(e, "Could not save the state of {}", component.getClass().getSimpleName());
                // A null marks the failure so write can restore the last saved state; putIfAbsent
                // keeps a state that another component already stored under the same key.
                states.putIfAbsent(component.getWindowKey(), null);
            }
        }
    }

    private synchronized void write(Map<String, Map<String, Object>> states) {
        // A failed component keeps its last saved map; e.g. if "tab-3" fails now, the map written
        // five minutes ago is written again. A component that fails on its first save has no
        // earlier map and is removed by the next line.
        states.replaceAll((key, state) -> state != null ? state : lastSaved.get(key));
        states.values().removeIf(Objects::isNull);
        // Updated before the file is written, so it holds these states even when the write fails.
        lastSaved = states;
        try {
            Files.createDirectories(file.getParent());
            // The state is written to .tmp and then moved over the real file, so a failed write
            // leaves the previous file in place.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(states, writer);
            }
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not write the session state {}", file);
        }
    }
}
