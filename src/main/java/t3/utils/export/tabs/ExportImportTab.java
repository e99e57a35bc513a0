/*
 * Lays out a heading, a three-column form and a Run button, and gives subclasses helpers that add
 * labelled fields to the form. On Run, the subclass copies the form into its task through
 * applyFields. Only when that returns null does the task run, after which the tab title becomes
 * the task's name. The saved connections are listed once at construction, and the connection
 * combos and connectionOf share that list.
 */
package t3.utils.export.tabs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import task.model.ManagedJob;

/**
 * A tab that edits one export or import task in a form and runs it. Subclasses add their fields
 * and copy them into the task before it runs.
 */
public abstract class ExportImportTab extends DocumentTab {

    /**
     * May be null; run then skips renaming the tab.
     */
    private final ClosableTab tabItem;
    /**
     * Snapshot of the non-folder connections taken at construction, in manager order. Combo item i
     * is connections.get(i), so later changes in the manager are not seen by this tab.
     */
    private final List<ConnectionConfig> connections = new ArrayList<>();
    protected final Composite form;

    protected ExportImportTab(Composite parent, ClosableTab tabItem, String title) {
        super(parent, SWT.NONE);
        this.tabItem = tabItem;
        setLayout(new GridLayout(1, false));

        Label heading = new Label(this, SWT.NONE);
        heading.setText(title);

        form = new Composite(this, SWT.NONE);
        // Every row fills three columns: a label plus a field spanning two, or, for addPath, a
        // label, a field and a Browse button.
        form.setLayout(new GridLayout(3, false));
        form.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Composite buttons = new Composite(this, SWT.NONE);
        buttons.setLayout(new GridLayout(1, false));
        Button run = new Button(buttons, SWT.PUSH);
        run.setText("Run");
        run.addListener(SWT.Selection, e -> run());
        for (ConnectionConfig config : ConnectionManager.getInstance().getConnections()) {
            if (!config.isFolder()) {
                connections.add(config);
            }
        }
    }

    /** The task the form edits. */
    protected abstract ManagedJob getJob();

    /** Copies the form into the task; returns an error text when a field is missing, else null. */
    protected abstract String applyFields();

    /**
     * The order of steps matters. Fields are applied and validated first, and on an error a
     * warning is shown and nothing runs. The title is read from the job only after execute.
     */
    private void run() {
        String error = applyFields();
        if (error != null) {
            MessageDialogs.showWarningMessage(getShell(), "Cannot run the task", error);
            return;
        }
        getJob().execute(false);
        if (tabItem != null && !tabItem.isDisposed()) {
            tabItem.setText(getJob().getName());
        }
    }

    protected Text addText(String label, String value) {
        new Label(form, SWT.NONE).setText(label);
        Text text = new Text(form, SWT.BORDER);
        text.setText(value == null ? "" : value);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return text;
    }

    protected Button addCheck(String label, boolean value) {
        // An empty label fills the first column, so the checkbox lines up with the fields of the
        // other rows.
        new Label(form, SWT.NONE);
        Button check = new Button(form, SWT.CHECK);
        check.setText(label);
        check.setSelection(value);
        check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return check;
    }

    /** A path field with a button that opens a file chooser (or a folder chooser). */
    protected Text addPath(String label, String value, boolean folder, boolean save) {
        new Label(form, SWT.NONE).setText(label);
        Text text = new Text(form, SWT.BORDER);
        text.setText(value == null ? "" : value);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button browse = new Button(form, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> {
            String chosen;
            if (folder) {
                DirectoryDialog dialog = new DirectoryDialog(getShell());
                dialog.setFilterPath(text.getText());
                chosen = dialog.open();
            } else {
                FileDialog dialog = new FileDialog(getShell(), save ? SWT.SAVE : SWT.OPEN);
                // The file chooser opens in the folder of the current text with its file name
                // filled in. For example, "data/a.csv" gives the filter path "data" and the name
                // "a.csv", while empty text gives a null parent and an empty name.
                File current = new File(text.getText());
                dialog.setFilterPath(current.getParent());
                dialog.setFileName(current.getName());
                chosen = dialog.open();
            }
            // The dialogs return null on cancel, so the field keeps its old text.
            if (chosen != null) {
                text.setText(chosen);
            }
        });
        return text;
    }

    /** A choice of the saved connections, with the given one selected. */
    protected Combo addConnection(String label, UUID selected) {
        new Label(form, SWT.NONE).setText(label);
        Combo combo = new Combo(form, SWT.READ_ONLY);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        for (int i = 0; i < connections.size(); i++) {
            combo.add(connections.get(i).getDisplayName());
            // Only the connection whose id equals selected is chosen. A null or unknown id leaves
            // the combo without a selection.
            if (connections.get(i).getId().equals(selected)) {
                combo.select(i);
            }
        }
        return combo;
    }

    /** The id of the connection chosen in the combo, or null. */
    protected UUID connectionOf(Combo combo) {
        int index = combo.getSelectionIndex();
        // With no selection the index is -1 and null is returned. Otherwise the index points into
        // the same list the combo was filled from.
        return index < 0 ? null : connections.get(index).getId();
    }

    /**
     * Trims the text and maps blank input to null, so "  " gives null and " x " gives "x".
     */
    protected static String value(Text text) {
        String value = text.getText().trim();
        return value.isEmpty() ? null : value;
    }
}
