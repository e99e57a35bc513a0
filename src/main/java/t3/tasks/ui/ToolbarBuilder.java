package t3.tasks.ui;

import t3.tasks.editor.TaskHeaderBuilder;

/**
 * Builds the header of a task editor, with the setter names the collection import tab uses.
 */
public class ToolbarBuilder extends TaskHeaderBuilder<ToolbarBuilder> {

    /** Header items show their text. */
    public ToolbarBuilder asButton() {
        return standard();
    }

    public ToolbarBuilder text(String title) {
        return title(title);
    }
}
