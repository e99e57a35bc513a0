/*
 * A stateless singleton that turns the TaskRegistry's tasks into ContextEntry wrappers and passes
 * deletes and renames back to the registry by job id.
 */
package t3.task;

import java.util.List;

import t3.tasks.TaskRegistry;
import task.model.ManagedJob;

/**
 * The saved tasks as the resource tree works with them: listed, renamed and deleted through the
 * task registry.
 */
public final class TaskRepository {

    private static final TaskRepository INSTANCE = new TaskRepository();

    private TaskRepository() {
    }

    public static TaskRepository getInstance() {
        return INSTANCE;
    }

    public List<ContextEntry> getEntries() {
        // Each call wraps the jobs in new entries; ContextEntry's id-based equality keeps them
        // comparable across calls.
        return TaskRegistry.getInstance().getTasks().stream().map(ContextEntry::new).toList();
    }

    public void delete(ContextEntry entry) {
        TaskRegistry.getInstance().remove(entry.getId());
    }

    public void rename(ContextEntry entry, String newName) {
        ManagedJob job = entry.getJob();
        // The name is set on the wrapped job itself before it is saved under its unchanged id.
        job.setName(newName);
        TaskRegistry.getInstance().save(job, job.getId());
    }
}
