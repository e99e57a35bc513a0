/*
 * Builds a group's task section once, at construction, from every entry in the task repository,
 * whatever the group. GroupNode adds this section to local groups only.
 */
package app.explorer.tree;

import t3.task.ContextEntry;
import t3.task.TaskRepository;
import t3.utils.gui.icons.IconKey;

/**
 * The "Tasks" section of a resource group: the saved tasks (exports, imports, migrations...).
 */
public class TaskItem extends GroupSection {

    public TaskItem(GroupNode group) {
        super("Tasks", group, 2);
        for (ContextEntry entry : TaskRepository.getInstance().getEntries()) {
            addChild(new TaskFolder(entry));
        }
    }

    @Override
    public IconKey getIcon() {
        return IconKey.Tasks;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitTaskItem(this);
    }
}
