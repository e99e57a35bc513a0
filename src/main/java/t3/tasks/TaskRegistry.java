package t3.tasks;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import app.utils.AppDirectories;
import task.model.ManagedJob;

/**
 * The saved tasks (imports, exports, migrations...): looked up by id or name, added and replaced
 * when a task editor saves, and kept in the application's data folder between sessions.
 */
public class TaskRegistry {

    private static final String FILE_NAME = "tasks.xml";
    private static TaskRegistry instance;

    private final List<ManagedJob> tasks = new CopyOnWriteArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final Path file;
    private boolean loaded;

    TaskRegistry(Path file) {
        this.file = file;
    }

    public static synchronized TaskRegistry getInstance() {
        if (instance == null) {
            instance = new TaskRegistry(AppDirectories.resolveAppDataFile(FILE_NAME));
        }
        return instance;
    }

    /**
     * The task with the id; when no task has that id, the task with that name; null when neither
     * exists.
     */
    public ManagedJob find(UUID id, String name) {
        ensureLoaded();
        if (id != null) {
            for (ManagedJob task : tasks) {
                if (id.equals(task.getId())) {
                    return task;
                }
            }
        }
        if (name != null) {
            for (ManagedJob task : tasks) {
                if (name.equals(task.getName())) {
                    return task;
                }
            }
        }
        return null;
    }

    public List<ManagedJob> getTasks() {
        ensureLoaded();
        return new ArrayList<>(tasks);
    }

    /**
     * Saves the task; it replaces the task saved under replacedId (a task editor saving over the
     * task it edits), or is added when there is none.
     */
    public void save(ManagedJob task, UUID replacedId) {
        ensureLoaded();
        int index = -1;
        for (int i = 0; i < tasks.size(); i++) {
            if (Objects.equals(tasks.get(i).getId(), replacedId) || Objects.equals(tasks.get(i).getId(), task.getId())) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            tasks.set(index, task);
        } else {
            tasks.add(task);
        }
        store();
        listeners.forEach(Runnable::run);
    }

    public void remove(UUID id) {
        ensureLoaded();
        if (tasks.removeIf(task -> task.getId().equals(id))) {
            store();
            listeners.forEach(Runnable::run);
        }
    }

    /** Tells the listener whenever a task is saved or removed. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private static XStream xstream() {
        XStream xstream = new XStream();
        xstream.allowTypesByWildcard(new String[] {"task.**", "t3.**", "app.**", "java.util.**", "java.lang.**"});
        return xstream;
    }

    private synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Object read = xstream().fromXML(reader);
            if (read instanceof List<?> list) {
                for (Object task : list) {
                    if (task instanceof ManagedJob job) {
                        tasks.add(job);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not read the saved tasks from {}", file);
        }
    }

    private synchronized void store() {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                xstream().toXML(new ArrayList<>(tasks), writer);
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not save the tasks to {}", file);
        }
    }
}
