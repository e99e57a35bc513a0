/*
 * Adds extra entries, a contributor and a footer flag to TaskHeaderBuilder. Build folds the
 * entries and the contributor into one contributor, creates the header, and then sets footer
 * visibility. Build reads these fields once, so setters called after it do not change a header
 * already made.
 */
package t3.tasks.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

import t3.tasks.editor.MenuEntry;
import t3.tasks.editor.TaskEditorSupport;
import t3.tasks.editor.TaskHeader;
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

    private final List<MenuEntry> entries = new ArrayList<>();
    private TaskHeader.Contributor menu;
    /**
     * False unless withLayout is called, so the footer stays hidden by default.
     */
    private boolean footer;

    /** Starts the usual header: text on the buttons, the task kind as title. */
    public ToolbarBuilder begin() {
        return standard();
    }

    /** What the editor adds to the header besides the entries, and how it describes the task. */
    public ToolbarBuilder withContextMenu(TaskHeader.Contributor menu) {
        this.menu = menu;
        return this;
    }

    /** Shows the footer that lists what the task does. */
    public ToolbarBuilder withLayout() {
        footer = true;
        return this;
    }

    /** Extra buttons after Run, Save task and Save task as. */
    public ToolbarBuilder withEntries(List<MenuEntry> entries) {
        // Each call appends, so entries from several calls add up in order.
        this.entries.addAll(entries);
        return this;
    }

    public TaskHeader build(Composite parent, int style, TaskEditorSupport support) {
        // Local snapshot, so the contributor keeps the value menu had when build ran.
        TaskHeader.Contributor extra = menu;
        // This replaces any contributor set earlier through actions().
        actions(new TaskHeader.Contributor() {
            @Override
            public void addItems(ToolBar toolBar) {
                // Entry buttons come first, then the contributor's own items, all after the
                // standard buttons.
                entries.forEach(entry -> entry.addTo(toolBar));
                if (extra != null) {
                    extra.addItems(toolBar);
                }
            }

            @Override
            public List<String> describe() {
                // Only the contributor describes the task; entries add no footer lines.
                return extra == null ? List.of() : extra.describe();
            }
        });
        TaskHeader header = create(parent, style, support);
        // Set after creation because the header starts with the footer hidden; this call also
        // refreshes the footer text.
        header.setFooterVisible(footer);
        return header;
    }
}
