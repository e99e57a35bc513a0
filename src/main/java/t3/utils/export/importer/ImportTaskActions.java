/*
 * Feeds the task header one line per import task, each being the task's label.
 */
package t3.utils.export.importer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import t3.tasks.editor.TaskEditorSupport;
import t3.tasks.editor.TaskHeader;
import t3.utils.export.tasks.ImportTask;

/**
 * The part of the JSON import tab's header that lists what the import will do: one line per
 * source and target.
 */
class ImportTaskActions implements TaskHeader.Contributor {

    final JsonImportTab2 tab;
    final TaskEditorSupport support;
    final Supplier<List> tasks;

    ImportTaskActions(JsonImportTab2 tab, TaskEditorSupport support, Supplier<List> tasks) {
        this.tab = tab;
        this.support = support;
        this.tasks = tasks;
    }

    @Override
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        // The supplier is read on each call, so the lines follow the current tasks; every element
        // must be an ImportTask.
        for (Object task : tasks.get()) {
            lines.add(((ImportTask) task).getLabel());
        }
        // With no tasks, a single placeholder line is returned, so the header is never empty.
        if (lines.isEmpty()) {
            lines.add("No JSON sources selected");
        }
        return lines;
    }
}
