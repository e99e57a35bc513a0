/*
 * The user picks a file. load reads it with SettingsStore and fills a preview list, and OK copies
 * the loaded entries into the target folder. Loading keeps only ConnectionConfig entries that have
 * an id and are not a root folder, and each load replaces the previous result. importInto maps
 * every old id to a random new one first, so links between a folder and its entries within the
 * file carry over to the new ids.
 */
package app.utils.connman;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
 * Imports connections from a file written by {@link ExportItemsDialog} (or a connections file of
 * another installation) into a folder. Imported entries get new ids; entries whose folder is not
 * in the file go straight into the target folder.
 */
public class ImportDialog extends AbstractDialog {

    private final ConnectionStore manager;
    private final SettingsItem target;
    private Text fileText;
    private org.eclipse.swt.widgets.List preview;
    /**
     * Result of the latest load; it is empty before any load and after one that found nothing.
     */
    private List<ConnectionConfig> loaded = new ArrayList<>();

    public ImportDialog(Shell shell, ConnectionStore manager, SettingsItem target) {
        super(shell);
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        this.manager = manager;
        this.target = target;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Import Connections");
    }

    /**
     * The folder the entries go to: the target when it is a folder, the top-level folder otherwise.
     */
    private SettingsItem targetFolder() {
        // A null target or one that is not a folder, such as a selected connection, falls back to
        // the hierarchy's default root.
        return target != null && target.isFolder() ? target : manager.getHierarchy().getDefaultRoot();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(GridLayoutBuilder.swtDefaults().numColumns(3).margins(10, 10).spacing(10, 8).create());
        new Label(area, SWT.NONE).setText("Import from file:");
        fileText = new Text(area, SWT.BORDER);
        fileText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(300, SWT.DEFAULT).create());
        // Pressing Enter in the path field loads the file.
        fileText.addListener(SWT.DefaultSelection, e -> load());
        Button browse = new Button(area, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
            // The export extension comes first, so that filter is the one preselected.
            dialog.setFilterExtensions(new String[] {ExportItemsDialog.FILE_EXTENSION, "*.settings", "*.*"});
            String path = dialog.open();
            if (path != null) {
                fileText.setText(path);
                load();
            }
        });
        Label into = new Label(area, SWT.NONE);
        into.setText("Into folder: " + targetFolder().getName());
        into.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).create());
        preview = new org.eclipse.swt.widgets.List(area, SWT.BORDER | SWT.V_SCROLL);
        preview.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(3, 1).hint(420, 140).create());
        return area;
    }

    @SuppressWarnings("unchecked")
    private void load() {
        loaded = new ArrayList<>();
        preview.removeAll();
        // The text is stripped, so a pasted path with surrounding spaces still resolves.
        Path file = Path.of(fileText.getText().strip());
        if (!Files.isRegularFile(file)) {
            preview.add("File not found: " + file);
            return;
        }
        // A null map, or a connections entry that is missing or not a list, leaves loaded empty,
        // and the check below reports that.
        Map<String, Object> data = new SettingsStore(ExportItemsDialog.ENTRY_NAME).load(file);
        Object list = data == null ? null : data.get(ExportItemsDialog.CONNECTIONS_KEY);
        if (list instanceof List) {
            for (Object entry : (List<Object>) list) {
                // For example, a file with a root folder and two connections in it loads two
                // entries; their parent is not in loaded, so importInto puts them into the target
                // folder.
                if (entry instanceof ConnectionConfig config && config.getId() != null && !config.isRootFolder()) {
                    loaded.add(config);
                    preview.add((config.isFolder() ? "[folder] " : "") + config.getDisplayName(true));
                }
            }
        }
        // In that case the preview shows only this line.
        if (loaded.isEmpty()) {
            preview.add("No connections found in " + file);
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "&Import", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // Pressing OK without an earlier load tries the file named in the field.
        if (loaded.isEmpty()) {
            load();
        }
        if (loaded.isEmpty()) {
            MessageDialog.openInformation(getShell(), "Import Connections", "There are no connections to import.");
            return;
        }
        // The count comes from importInto, which reports every loaded entry.
        int count = importInto(targetFolder().getId());
        MessageDialog.openInformation(getShell(), "Import Connections", count + " item(s) imported.");
        super.okPressed();
    }

    /**
     * Saves the loaded entries under new ids into the folder; returns how many.
     */
    int importInto(UUID folderId) {
        // All new ids are assigned before any entry is saved, so a child listed before its folder
        // still finds the folder's new id.
        Map<UUID, UUID> newIds = new HashMap<>();
        for (ConnectionConfig config : loaded) {
            newIds.put(config.getId(), UUID.randomUUID());
        }
        ConnectionManager connections = manager.getConnectionManager();
        for (ConnectionConfig config : loaded) {
            // Copies are saved, so the loaded configs keep their old ids, and a second call would
            // save another set with fresh ids.
            ConnectionConfig copy = new ConnectionConfig(config);
            copy.setId(newIds.get(config.getId()));
            // A parent that is not among the loaded entries maps to null and falls back to
            // folderId, as does a top-level entry.
            UUID parent = config.getParentId() == null ? null : newIds.get(config.getParentId());
            copy.setParentId(parent != null ? parent : folderId);
            // Imported entries are saved as permanent, whatever the file held.
            copy.setTemporary(false);
            connections.save(copy);
        }
        Logger.info("Imported {} connection entries into folder {}", loaded.size(), folderId);
        return loaded.size();
    }
}
