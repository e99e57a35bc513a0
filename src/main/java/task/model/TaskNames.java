package task.model;

import org.apache.commons.lang3.StringUtils;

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
     * The task's name; with withKind, followed by its kind in brackets, e.g. "Nightly (Data Compare & Sync)". Null
     * when the task has no name yet.
     */
    public String describe(ManagedJob task, boolean withKind) {
        if (task == null || StringUtils.isBlank(task.getName())) {
            return null;
        }
        if (!withKind || task.getTaskType() == null) {
            return task.getName();
        }
        return task.getName() + " (" + task.getTaskType().getDescription() + ")";
    }
}
