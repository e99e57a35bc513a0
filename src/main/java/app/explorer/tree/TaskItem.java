package app.explorer.tree;

import t3.task.ContextEntry;
import t3.task.TaskRepository;
import t3.utils.gui.icons.IconKey;

/**
 * The "Tasks" section of a resource group: the saved tasks (exports, imports, migrations...).
 */
public class TaskItem extends ResourceItem {

    private final GroupNode group;

    public TaskItem(GroupNode group) {
        super("Tasks");
        this.group = group;
        for (ContextEntry entry : TaskRepository.getInstance().getEntries()) {
            addChild(new TaskFolder(entry));
        }
    }

    /** True when tasks may be created in the group. */
    public boolean isModifiable() {
        return group.canEdit();
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public IconKey getIcon() {
        return IconKey.Tasks;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitTaskItem(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TaskItem other && group.equals(other.group);
    }

    @Override
    public int hashCode() {
        return group.hashCode() * 31 + 2;
    }
}
