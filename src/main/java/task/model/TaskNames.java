/*
 * A single shared namer that builds display titles for tasks, optionally prefixed with the name of
 * the folder the task is grouped in.
 */
package task.model;

import org.apache.commons.lang3.StringUtils;

import t3.tasks.TaskRegistry;

/**
 * Names tasks for titles (tabs, jobs in the operations list).
 */
public final class TaskNames {

    private static final TaskNames NAMER = new TaskNames();

    private TaskNames() {
    }

    public static TaskNames getNamer() {
        return NAMER;
    }

    /**
     * The task's name; with withFolder, after the name of the task list folder it is saved in, e.g.
     * "Nightly/Orders". Null when the task has no name yet.
     */
    public String describe(ManagedJob task, boolean withFolder) {
        if (task == null || StringUtils.isBlank(task.getName())) {
            return null;
        }
        // Without withFolder, or with no group id or no task found for it in the registry, the
        // bare name is returned.
        ManagedJob folder = withFolder && task.getGroupId() != null
                ? TaskRegistry.getInstance().find(task.getGroupId(), null) : null;
        return folder == null ? task.getName() : folder.getName() + "/" + task.getName();
    }
}
