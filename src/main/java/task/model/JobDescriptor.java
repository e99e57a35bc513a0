/*
 * Stores a task's id, name and type name as string entries of a tab descriptor; of() supplies the
 * tab's type name through an anonymous subclass, so one class serves every kind of task.
 */
package task.model;

import t3.utils.tabs.TabDescriptorBase;

/**
 * The saved state of an open task tab: which task it edits (by id) and its name, so the tab can
 * be opened again from the task list when a session is restored.
 */
abstract class JobDescriptor extends TabDescriptorBase {

    JobDescriptor(ManagedJob job) {
        put("taskId", job.getId().toString());
        put("name", job.getName());
        // A task without a type stores a null entry instead of failing on name().
        put("taskType", job.getTaskType() == null ? null : job.getTaskType().name());
    }

    /** The descriptor of the job's tab, saved under the type name. */
    static JobDescriptor of(ManagedJob job, String type) {
        return new JobDescriptor(job) {
            @Override
            public String getType() {
                return type;
            }
        };
    }
}
