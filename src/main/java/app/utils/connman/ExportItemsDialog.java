/*
 * Modal dialog that lists the chosen connections and folders, asks for a target file and writes
 * copies of the connections to it. setItems must be called before the dialog opens, because
 * createDialogArea builds the summary and the list from the items at that point. On Export, the
 * file name is checked first. The connections are then resolved through the ConnectionStore,
 * stripped of both passwords and saved with SettingsStore as a map with a version number. The
 * dialog closes only after a successful write.
 */
package app.utils.connman;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.utils.SettingsStore;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Exports saved connections (and folders) to a file that {@link ImportDialog} reads back, on this
 * or another machine. Passwords are not exported.
 */
public class ExportItemsDialog extends AbstractDialog {

    /**
     * The entry of the export file and the keys of its map (the format of the connections file).
     */
    static final String ENTRY_NAME = "connections.xml";
    /**
     * Map key for the format number; export always writes 1 under it.
     */
    static final String VERSION_KEY = "VERSION";
    /**
     * Map key for the list of ConnectionConfig copies.
     */
    static final String CONNECTIONS_KEY = "CONNECTIONS";
    /**
     * Filter for the file chooser; the suggested file name uses the same extension.
     */
    static final String FILE_EXTENSION = "*.connections";

    private final ConnectionStore manager;
    /**
     * Holds only the SettingsItem entries from the last setItems call, in the order of the
     * selection.
     */
    private final List<SettingsItem> items = new ArrayList<>();
    private Text fileText;

    public ExportItemsDialog(Shell shell, ConnectionStore manager) {
        super(shell);
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        this.manager = manager;
    }

    /**
     * The entries to export.
     */
    public void setItems(Collection<?> selection) {
        // The list is cleared first, so a second call replaces the items rather than adding to
        // them. Entries that are not SettingsItem are dropped silently.
        items.clear();
        for (Object item : selection) {
            if (item instanceof SettingsItem settingsItem) {
                items.add(settingsItem);
            }
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Export Connections");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(GridLayoutBuilder.swtDefaults().numColumns(3).margins(10, 10).spacing(10, 8).create());
        // Folders are whatever is left after counting connections. With three items of which one
        // is a folder, the label reads "2 connection(s) and 1 folder(s) will be exported..."; with
        // no folders, the folder part is left out.
        long connections = items.stream().filter(i -> !i.isFolder()).count();
        long folders = items.size() - connections;
        Label summary = new Label(area, SWT.WRAP);
        summary.setText(connections + " connection(s)" + (folders > 0 ? " and " + folders + " folder(s)" : "")
                + " will be exported. Passwords are not exported.");
        summary.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).create());
        org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.V_SCROLL);
        list.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(3, 1).hint(420, 140).create());
        ConnectionStore.Hierarchy hierarchy = manager.getHierarchy();
        for (SettingsItem item : items) {
            // The path is copied so that adding the item's own name doesn't change the list the
            // hierarchy returned. For example, folder path [Prod, EU] and name db1 are shown as
            // "Prod / EU / db1", and folders get the "[folder] " prefix.
            List<String> path = new ArrayList<>(hierarchy.getFolderPath(item));
            path.add(item.getName());
            list.add((item.isFolder() ? "[folder] " : "") + String.join(" / ", path));
        }
        new Label(area, SWT.NONE).setText("Export to file:");
        fileText = new Text(area, SWT.BORDER);
        fileText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        Button browse = new Button(area, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> {
            // Save dialog that asks for confirmation before overwriting. Cancelling returns null
            // and leaves the typed path unchanged.
            FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
            dialog.setFilterExtensions(new String[] {FILE_EXTENSION, "*.*"});
            dialog.setFileName("connections.connections");
            dialog.setOverwrite(true);
            String path = dialog.open();
            if (path != null) {
                fileText.setText(path);
            }
        });
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "E&xport", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // Whitespace around the path is ignored. An empty path or an empty item list keeps the
        // dialog open and shows a message.
        String file = fileText.getText().strip();
        if (file.isEmpty()) {
            MessageDialog.openError(getShell(), "Export Connections", "Please choose the file to export to.");
            return;
        }
        if (items.isEmpty()) {
            MessageDialog.openInformation(getShell(), "Export Connections", "There is nothing to export.");
            return;
        }
        // If the write fails, the dialog stays open so the user can choose another file.
        if (export(Path.of(file))) {
            MessageDialog.openInformation(getShell(), "Export Connections",
                    items.size() + " item(s) exported to " + file + ".");
            // openInformation blocks, so the dialog closes only after the user dismisses the
            // success message.
            super.okPressed();
        } else {
            MessageDialog.openError(getShell(), "Export Connections", "The connections could not be written to " + file + ".");
        }
    }

    /**
     * Writes the entries (copies without secrets) to the file.
     */
    boolean export(Path file) {
        List<ConnectionConfig> configs = new ArrayList<>();
        for (SettingsItem item : items) {
            // Items that are already connection objects are used as they are; others are looked up
            // by id. Anything that doesn't resolve to a ConnectionConfig is left out of the file.
            SettingsItem found = item instanceof ConnectionConfig ? item : manager.findConnection(item.getId());
            if (found instanceof ConnectionConfig config) {
                // The secrets are removed from a copy, so the stored connection keeps its
                // passwords.
                ConnectionConfig copy = new ConnectionConfig(config);
                copy.setPassword(null, false, false);
                copy.setKeyPassword(null, false, false);
                configs.add(copy);
            }
        }
        Map<String, Object> data = new HashMap<>();
        data.put(VERSION_KEY, 1);
        data.put(CONNECTIONS_KEY, configs);
        // SettingsStore, created with ENTRY_NAME, writes the map to the file. Its boolean result
        // is logged and returned to okPressed, which decides from it whether to close.
        boolean saved = new SettingsStore(ENTRY_NAME).save(file, data);
        Logger.info("Exported {} connection entries to {}: {}", configs.size(), file, saved);
        return saved;
    }
}
