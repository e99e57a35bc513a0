/*
 * Builds a two-column header row: a bold title label that fills the width, a right-aligned toolbar
 * whose Run, Save task and Save task as items call the support's run, save and saveAs, and a
 * wrapped footer spanning both columns. The header registers a refresher with the support, so each
 * support notification re-runs refresh, and it removes that refresher when the widget is disposed.
 * Refresh rebuilds the title from the task name. While the footer is visible, it also rebuilds the
 * footer from the support's summary followed by the contributor's lines.
 */
package t3.tasks.editor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * The header of a task editor tab: the task's title, the Run, Save task and Save task as buttons
 * of its {@link TaskEditorSupport}, and a footer that lists what the task will do.
 */
public class TaskHeader extends Composite {

    /**
     * Adds an editor's own items to the header and describes the task for the footer.
     */
    public interface Contributor {

        /**
         * Does nothing by default; any items added appear after the three standard buttons.
         */
        default void addItems(ToolBar toolBar) {
        }

        /**
         * No lines by default, so the footer shows only the support's summary.
         */
        default List<String> describe() {
            return List.of();
        }
    }

    private final TaskEditorSupport support;
    private final Contributor contributor;
    private final String title;
    private final Label titleLabel;
    private final Label footer;
    /**
     * A single instance, so the object removed on dispose is the same one that was added.
     */
    private final Runnable refresher = this::refresh;

    TaskHeader(Composite parent, int style, TaskEditorSupport support, String title, boolean buttons,
            Contributor contributor) {
        super(parent, style);
        this.support = support;
        this.contributor = contributor;
        this.title = title;
        setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        titleLabel = new Label(this, SWT.NONE);
        titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        // When buttons is false, the items show only their icon and tooltip.
        addItem(toolBar, IconKey.Run, "Run", "Run the task now", support::run, buttons);
        addItem(toolBar, IconKey.Save, "Save task", "Save the task", support::save, buttons);
        addItem(toolBar, IconKey.SaveAs, "Save task as...", "Save the task under a new name", support::saveAs, buttons);
        // Runs after the standard items, so contributed items always follow Save task as.
        if (contributor != null) {
            contributor.addItems(toolBar);
        }

        footer = new Label(this, SWT.WRAP);
        GridData footerData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        // Excluded and hidden at first, so the footer takes no space until setFooterVisible(true).
        footerData.exclude = true;
        footer.setLayoutData(footerData);
        footer.setVisible(false);

        support.addListener(refresher);
        addDisposeListener(e -> support.removeListener(refresher));
        // Fills the title at once; the footer text stays unset because the footer is still hidden.
        refresh();
    }

    private static void addItem(ToolBar toolBar, IconKey icon, String text, String tooltip, Runnable action,
            boolean withText) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setImage(IconRegistry.get(icon));
        if (withText) {
            item.setText(text);
        }
        item.setToolTipText(tooltip);
        item.addListener(SWT.Selection, e -> action.run());
    }

    /** Shows or hides the footer with the task's summary. */
    public void setFooterVisible(boolean visible) {
        ((GridData) footer.getLayoutData()).exclude = !visible;
        // Exclusion and visibility change together, so a hidden footer also gives up its grid row;
        // refresh then fills the text if the footer became visible.
        footer.setVisible(visible);
        refresh();
    }

    /** Shows the task's current name and summary. */
    public void refresh() {
        // Calls that arrive after disposal return early, since the labels can no longer be set.
        if (isDisposed()) {
            return;
        }
        String name = support.getTaskName();
        // Example: title "Export" with name "nightly" gives "Export: nightly"; a null name gives
        // "Export (unsaved task)".
        titleLabel.setText(name != null ? title + ": " + name : title + " (unsaved task)");
        if (footer.getVisible()) {
            // Copied into a new list, so the contributor's lines are appended without changing the
            // list the support returned.
            List<String> lines = new ArrayList<>(support.getSummary());
            if (contributor != null) {
                lines.addAll(contributor.describe());
            }
            footer.setText(String.join("\n", lines));
        }
        // Lays out again, children included, because the new texts may need a different size.
        layout(true, true);
    }
}
