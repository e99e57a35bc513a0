/*
 * Adds defaults() as another name for standard() on the task header builder, keeping its fluent
 * self type.
 */
package t3.jobs.gui;

import t3.tasks.editor.TaskHeaderBuilder;

/**
 * Builds the header of a task editor, with the setter names the SQL import tab uses.
 */
public class ExportToolbarBuilder extends TaskHeaderBuilder<ExportToolbarBuilder> {

    public ExportToolbarBuilder defaults() {
        return standard();
    }
}
