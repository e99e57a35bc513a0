/*
 * Holds the saved tasks in memory, read lazily from disk by the first lookup or change. Every save
 * or remove writes all tasks back, then tells the listeners, such as the scheduler. On disk, an
 * index lists the id, name and file name of each task. Each task is its own XStream XML file in a
 * sibling folder, and files the index no longer names are deleted when the tasks are stored.
 */
package t3.tasks;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pmw.tinylog.Logger;

import com.thoughtworks.xstream.XStream;

import app.utils.AppDirectories;
import app.utils.ListUtils;
import task.model.ManagedJob;
import task.model.UnloadableTask;

/**
 * The saved tasks (imports, exports, migrations...): looked up by id or name, added and replaced
 * when a task editor saves, and kept in the application's data folder between sessions: an index
 * (tasks.xml) and one file per task in the folder "tasks" beside it.
 */
public class TaskRegistry {

    private static final String FILE_NAME = "tasks.xml";
    /**
     * Created on the first getInstance call. The package-private constructor lets other code in
     * the package use another file.
     */
    private static TaskRegistry instance;

    /**
     * Copy-on-write, so a loop such as find's sees a stable snapshot while a save changes the
     * list.
     */
    private final List<ManagedJob> tasks = new CopyOnWriteArrayList<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final Path file;
    private boolean loaded;
    /**
     * Set when the index can't be read. store then writes nothing, so the files on disk are not
     * replaced by an empty list.
     */
    private boolean unreadable;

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
        // Every task's id is compared before any name is. Names aren't checked for uniqueness, so
        // the first task in list order with the name wins.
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
        // Replaces a saved task whose id is the replaced id or the task's own id, or adds the task
        // when none matches. This way, saving the same task twice keeps one entry.
        ListUtils.replaceOrAdd(tasks, task, saved -> Objects.equals(saved.getId(), replacedId) || Objects.equals(saved.getId(), task.getId()));
        store();
        // Listeners run on the caller's thread after the files are written, so a scheduler replan
        // sees the stored tasks.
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
        // Saved XML may only name classes from these package trees. Any other class makes fromXML
        // throw, which the readers below log and treat as an unreadable file.
        xstream.allowTypesByWildcard(new String[] {"task.**", "t3.**", "app.**", "java.util.**", "java.lang.**"});
        return xstream;
    }

    /**
     * Reads the index (tasks.xml: id, name and file of each task) and then each task's own file;
     * a task whose file can't be read is listed as an {@link UnloadableTask}.
     */
    private synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        // A missing index means no saved tasks yet. The list stays empty, and the first store
        // creates the files.
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        Object read;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            read = xstream().fromXML(reader);
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not read the saved tasks from {}", file);
            unreadable = true;
            return;
        }
        // Anything other than a list leaves the registry empty but still writable.
        if (!(read instanceof List<?> list)) {
            return;
        }
        for (Object entry : list) {
            if (entry instanceof ManagedJob job) {
                // an index written before tasks had their own files
                tasks.add(job);
            } else if (entry instanceof Map<?, ?> index) {
                String name = String.valueOf(index.get("name"));
                // The index stores only the file name, which is resolved in the tasks folder
                // beside tasks.xml.
                Path taskFile = taskDir().resolve(String.valueOf(index.get("file")));
                tasks.add(readTask(index.get("id"), name, taskFile));
            }
        }
    }

    private static ManagedJob readTask(Object id, String name, Path taskFile) {
        try (Reader reader = Files.newBufferedReader(taskFile, StandardCharsets.UTF_8)) {
            if (xstream().fromXML(reader) instanceof ManagedJob job) {
                return job;
            }
            Logger.warn("The task file {} holds no task", taskFile);
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Could not read the task '{}' from {}", name, taskFile);
        }
        // The placeholder keeps the id, name and file. The task still shows in lists, and store
        // keeps its file.
        return new UnloadableTask(id, name, taskFile);
    }

    private Path taskDir() {
        return file.resolveSibling("tasks");
    }

    /** Writes each task to its own file and the index of all tasks to tasks.xml. */
    private synchronized void store() {
        if (file == null) {
            return;
        }
        if (unreadable) {
            Logger.warn("The saved tasks in {} could not be read, so they are left as they are on disk", file);
            return;
        }
        try {
            Files.createDirectories(taskDir());
            List<Map<String, String>> index = new ArrayList<>();
            // Collects the file names kept by this store, so the cleanup below can delete the
            // files of removed tasks.
            Set<String> written = new HashSet<>();
            for (ManagedJob task : tasks) {
                String fileName = task.getId() + ".xml";
                if (task instanceof UnloadableTask unloadable && unloadable.getFilePath() != null) {
                    // left as it is on disk, so nothing of it is lost
                    fileName = unloadable.getFilePath().getFileName().toString();
                } else {
                    try (Writer writer = Files.newBufferedWriter(taskDir().resolve(fileName), StandardCharsets.UTF_8)) {
                        xstream().toXML(task, writer);
                    }
                }
                written.add(fileName);
                Map<String, String> entry = new LinkedHashMap<>();
                entry.put("id", task.getId().toString());
                entry.put("name", task.getName());
                entry.put("file", fileName);
                index.add(entry);
            }
            // The index is written after all task files, so every task it names already has its
            // file.
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                xstream().toXML(index, writer);
            }
            try (var files = Files.list(taskDir())) {
                // Deletes any .xml in the tasks folder that this store neither wrote nor kept,
                // such as the file of a removed task.
                for (Path old : files.filter(f -> f.toString().endsWith(".xml") && !written.contains(f.getFileName().toString())).toList()) {
                    Files.deleteIfExists(old);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Errors are only logged. The in-memory tasks stay as they are, and the caller isn't
            // told.
            Logger.error(e, "Could not save the tasks to {}", file);
        }
    }
}
