/*
 * Wraps one saved task entry as a leaf node. Its label is the entry's name at construction, and
 * its equality and hash follow the entry's own equals and hashCode.
 */
package app.explorer.tree;

import t3.task.ContextEntry;
import t3.utils.gui.icons.IconKey;

/**
 * A saved task in a resource tree.
 */
public class TaskFolder extends ResourceItem {

    private final ContextEntry taskEntry;

    public TaskFolder(ContextEntry taskEntry) {
        super(taskEntry.getName());
        this.taskEntry = taskEntry;
    }

    public ContextEntry getTaskEntry() {
        return taskEntry;
    }

    /** Saved tasks are single entries, never folders. */
    public boolean isFolder() {
        return false;
    }

    @Override
    public IconKey getIcon() {
        return IconKey.OpenTask;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitTaskFolder(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TaskFolder other && taskEntry.equals(other.taskEntry);
    }

    @Override
    public int hashCode() {
        return taskEntry.hashCode();
    }
}
