/*
 * Stands for a folder of the task list as a ManagedJob that carries only a title. Every run, load,
 * edit, editor and presenter hook is switched off, and duplicate copies the folder through the map
 * form.
 */
package task.model;

import java.util.Map;

import t3.task.feature.FeatureGate;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * A folder of the task list: it has a title and holds the tasks whose group id is its id. It is
 * saved with the tasks but cannot be run, edited or loaded into an editor.
 */
public class TitledJob extends ManagedJob {

    public TitledJob(String title) {
        super(title);
    }

    protected TitledJob(Map map) {
        super(map);
    }

    @Override
    public ManagedJob duplicate() {
        // Rebuilds the copy through the protected map constructor, so the copy is again a
        // TitledJob.
        return new TitledJob(toMapWithoutId());
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.FOLDER;
    }

    @Override
    public String getDescription() {
        return "Folder " + getName();
    }

    @Override
    public boolean canRun() {
        return false;
    }

    @Override
    public boolean isLoadable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public void launchEditor(Connection connection) {
        // a folder has no editor: its tasks are opened one by one
    }

    @Override
    public void execute(boolean synchronous) {
        // a folder does not run
    }

    @Override
    public TabDescriptorBase createPresenter() {
        // A folder has no presenter, so callers get null here and must handle it.
        return null;
    }
}
