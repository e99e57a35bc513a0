/*
 * Represents a task whose file failed to load. It carries only an id, a name and the file path,
 * and reports FAILED_TO_LOAD as both task and status type. It cannot run or be saved, and its
 * editor and execute methods do nothing.
 */
package task.model;

import java.nio.file.Path;
import java.util.Map;

import t3.sharing.TaskKind;
import t3.task.feature.FeatureGate;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.swt.tabs.Connection;

public final class UnloadableTask extends ManagedJob {

    private Path filePath;
    private static final String INVALID_TASK_NAME = "InvalidTask";

    /** @param id the id the task's index entry gives it, so the task keeps it; null for a new one */
    public UnloadableTask(Object id, String name, Path filePath) {
        // Map.of rejects null values, so a null id leaves the key out instead of storing null. A
        // null name throws NullPointerException in either branch.
        super(id == null ? Map.of("name", name) : Map.of("id", id, "name", name));
        this.filePath = filePath;
    }

    @Override
    public ManagedJob duplicate() {
        // Returns null rather than a copy, so callers that duplicate tasks receive null for this
        // type.
        return null;
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.FAILED_TO_LOAD;
    }

    @Override
    public boolean canRun() {
        return false;
    }

    @Override
    public boolean isSaveable() {
        return false;
    }

    @Override
    public void launchEditor(Connection connection) {
    }

    @Override
    public void execute(boolean synchronous) {
    }

    @Override
    protected Map toMap() {
        // There is no serialized form, so this returns null instead of a map.
        return null;
    }

    public UnloadableTask getOriginal() {
        return null;
    }

    @Override
    public String getDescription() {
        return "The task could not be loaded.";
    }

    public Path getFilePath() {
        return filePath;
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return new PromptContentFactory(this);
    }

    @Override
    public ManagedJob getSource() {
        // Always null, because getOriginal returns null.
        return getOriginal();
    }

    @Override
    public TaskKind getStatusType() {
        return getTaskType();
    }
}
