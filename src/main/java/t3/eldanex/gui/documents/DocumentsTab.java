/*
 * Shows one GridFS bucket in a table and runs file operations on it through the driver's
 * GridFSBucket and the bucket's files collection. An in-memory GridFileListing mirrors the table.
 * refresh replaces the listing from a background thread. Uploads, deletes and name-conflict checks
 * read or change it directly on the calling thread. Rows carry their GridFileInfo as data, so a
 * selection maps back to its file. onStart and onFinish bracket operations by disabling the table
 * and then restoring the file count.
 */
package t3.eldanex.gui.documents;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.command.CommandBuilder;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gridfs.ConflictResolution;
import t3.utils.gridfs.GridFileInfo;
import t3.utils.gridfs.GridFileListing;
import t3.utils.gridfs.GridFsPredefinedField;
import t3.utils.gridfs.GridFsView;
import t3.utils.keybinding.KeyListeners;
import t3.utils.query.cursor.QueryCursor;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.swt.tabs.ClosableTab;

/**
 * The files of a GridFS bucket: listed with their size and upload date; files can be uploaded
 * (asking what to do when the name exists), saved to disk, renamed, given metadata and deleted, and
 * the bucket copied or dropped. Listing and uploads run in the background and report through
 * {@link GridFsView}.
 */
public class DocumentsTab extends Composite implements GridFsView {

    private final Connection connection;
    private final String database;
    /**
     * Created once for the given bucket name; every file operation of the tab goes through it.
     */
    private final GridFSBucket bucket;
    /**
     * showFileList replaces it as a whole, and addFile and removeFile change its files list in
     * place.
     */
    private GridFileListing listing = new GridFileListing();
    private final Table table;
    private final Label status;

    private DocumentsTab(Composite parent, Connection connection, String database, String bucketName) {
        super(parent, SWT.NONE);
        this.connection = connection;
        this.database = database;
        this.bucket = GridFSBuckets.create(connection.getDatabase(database), bucketName);
        // Starts with an empty list so nameExists, addFile and showCount work before the first
        // listing arrives.
        listing.files = new ArrayList<>();
        setLayout(new GridLayout(1, false));

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        addItem(toolBar, "Refresh", this::refresh);
        addItem(toolBar, "Add File...", this::upload);
        addItem(toolBar, "Save File...", this::download);
        addItem(toolBar, "Remove File", this::delete);
        addItem(toolBar, "Rename File...", this::rename);
        addItem(toolBar, "Edit Metadata...", this::editMetadata);
        addItem(toolBar, "Copy Bucket...", this::copyBucket);
        addItem(toolBar, "Drop Bucket", this::dropBucket);

        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The column order must match the order of the texts in addRow: name, size, upload date,
        // id, metadata.
        for (GridFsPredefinedField field : new GridFsPredefinedField[] {GridFsPredefinedField.NAME,
                GridFsPredefinedField.SIZE, GridFsPredefinedField.UPLOAD_DATE, GridFsPredefinedField.ID,
                GridFsPredefinedField.METADATA}) {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(field.toString());
            column.setWidth(180);
        }
        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

        ShortcutTable shortcuts = new ShortcutTable();
        // Viewing and saving a file both run download.
        shortcuts.bindAction(ShortcutAction.MAIN_MENU_GRIDFS_VIEW_FILE).setAction(this::download);
        shortcuts.bindAction(ShortcutAction.MAIN_MENU_GRIDFS_SAVE_FILE).setAction(this::download);
        shortcuts.bindAction(ShortcutAction.MAIN_MENU_GRIDFS_RENAME_FILE).setAction(this::rename);
        shortcuts.bindAction(ShortcutAction.MAIN_MENU_GRIDFS_EDIT_META_DATA).setAction(this::editMetadata);
        shortcuts.bindAction(ShortcutAction.MAIN_MENU_GRIDFS_REMOVE_FILE).setAction(this::delete);
        shortcuts.bindAction(ShortcutAction.MAIN_MENU_GRIDFS_ADD_FILE).setAction(this::upload);
        shortcuts.bindAction(ShortcutAction.MAIN_MENU_GRIDFS_COPY).setAction(this::copyBucket);
        shortcuts.bindAction(ShortcutAction.MAIN_MENU_GRIDFS_DROP).setAction(this::dropBucket);
        KeyListeners.attachTo(table, shortcuts);
    }

    /**
     * @param database the database of the bucket
     * @param bucketName the bucket, e.g. "fs"
     */
    public static DocumentsTab create(Composite parent, AppWindow appWindow, Connection connection, String database,
            String bucketName, ClosableTab item) {
        // The control is attached, then the listing starts at once; the table fills when the
        // worker reports back.
        DocumentsTab tab = new DocumentsTab(parent, connection, database, bucketName);
        item.setControl(tab);
        tab.refresh();
        return tab;
    }

    private static void addItem(ToolBar toolBar, String text, Runnable action) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
    }

    /** Lists the bucket's files again, in the background. */
    @Override
    public void refresh() {
        // Runs on the calling thread before the worker starts, so the table is disabled while the
        // listing loads.
        onStart();
        Thread worker = new Thread(() -> {
            try {
                List<GridFileInfo> files = new ArrayList<>();
                // find() with no filter walks every file in the bucket on the worker thread,
                // keeping the UI responsive.
                for (GridFSFile file : bucket.find()) {
                    files.add(GridFileInfo.fromGridFile(file));
                }
                GridFileListing result = new GridFileListing();
                result.files = files;
                // The whole bucket is one page. Example: 12 files give offset 0, limit 12 and
                // total 12.
                result.offset = 0;
                result.limit = files.size();
                result.total = files.size();
                // Widgets may be touched only on the UI thread, so the result is handed over with
                // asyncExec. The isDisposed check covers the tab being closed while the worker
                // ran.
                getDisplay().asyncExec(() -> {
                    if (!isDisposed()) {
                        showFileList(result);
                        onFinish();
                    }
                });
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught. onFinish runs before the error dialog so the
                // table is usable again behind it.
                getDisplay().asyncExec(() -> {
                    if (!isDisposed()) {
                        onFinish();
                        MessageDialogs.showThrowableDialog(getShell(), "GridFS", e);
                    }
                });
            }
        }, "GridFS listing");
        // A daemon thread doesn't keep the application alive if it exits while a listing is still
        // running.
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void showFileList(GridFileListing listOfFiles) {
        // Keeps the object passed in, so later addFile and removeFile calls change that same
        // listing.
        listing = listOfFiles;
        table.removeAll();
        // Each entry is cast to GridFileInfo, so the listing must hold only those.
        for (Object file : listOfFiles.files) {
            addRow((GridFileInfo) file);
        }
        showCount();
    }

    private void addRow(GridFileInfo file) {
        TableItem item = new TableItem(table, SWT.NONE);
        // Storing the file on the row lets selectedFile, delete and removeFile map rows back to
        // files.
        item.setData(file);
        // An invalid file shows its error message, a file without metadata shows nothing, and
        // otherwise the metadata is shown as JSON.
        String metadata = file.isInvalid() ? file.getErrorMessage()
                : file.getMetadata() == null ? "" : CommandBuilder.toDocument(file.getMetadata())
                        .toJson(MongoClientSettings.getDefaultCodecRegistry().get(Document.class));
        // the _id as its value (e.g. the ObjectId's hex string), not the BSON wrapper
        Object id = QueryCursor.toDocument(new BsonDocument("_id", (BsonValue) file.getId())).get("_id");
        item.setText(new String[] {file.getName(), String.valueOf(file.getLength()), String.valueOf(file.getUploadDate()),
                String.valueOf(id), metadata});
    }

    private void showCount() {
        // The count comes from the size of the files list, not from listing.total.
        status.setText(listing.files.size() + " file(s) in bucket " + bucket.getBucketName());
    }

    @Override
    public void onStart() {
        status.setText("Working...");
        // The table stays disabled until onFinish, so rows can't be selected mid-operation.
        table.setEnabled(false);
    }

    @Override
    public void onFinish() {
        table.setEnabled(true);
        showCount();
    }

    @Override
    public void addFile(GridFileInfo file) {
        addFile(file, true);
    }

    /** Lists a file added; without updateImmediately only the listing learns of it until the next refresh. */
    @Override
    public void addFile(GridFileInfo file, boolean updateImmediately) {
        listing.files.add(file);
        // total moves with the list so the listing stays consistent.
        listing.total++;
        if (updateImmediately) {
            addRow(file);
            showCount();
        }
    }

    @Override
    public void removeFile(GridFileInfo file) {
        listing.files.remove(file);
        // total never drops below zero, even after removals from a listing that didn't count them.
        listing.total = Math.max(0, listing.total - 1);
        for (TableItem item : table.getItems()) {
            // Rows match by identity, so only a row holding this exact instance is disposed; an
            // equal but different instance leaves the table unchanged.
            if (item.getData() == file) {
                item.dispose();
            }
        }
        showCount();
    }

    @Override
    public void setProgress(int progress) {
        // The progress text lasts until onFinish replaces it with the file count.
        status.setText("Uploading... " + progress + "%");
    }

    private GridFileInfo selectedFile() {
        TableItem[] selection = table.getSelection();
        // Only the first selected row counts; null when nothing is selected.
        return selection.length == 0 ? null : (GridFileInfo) selection[0].getData();
    }

    private boolean nameExists(String name) {
        for (Object file : listing.files) {
            // Checks only the local listing, with an exact, case-sensitive match. A file stored by
            // others since the last refresh isn't seen.
            if (((GridFileInfo) file).getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** What to do with a file whose name is in the bucket already; BREAK stops adding files. */
    private ConflictResolution askConflict(String name) {
        MessageDialog dialog = new MessageDialog(getShell(), "Add File", null,
                "A file named \"" + name + "\" exists in the bucket.", MessageDialog.QUESTION,
                new String[] {"Add as Copy", "Overwrite", "Skip", "Cancel"}, 0);
        // The button index maps to a resolution. Cancel, or any other return such as closing the
        // dialog, gives BREAK.
        return switch (dialog.open()) {
            case 0 -> ConflictResolution.CREATE_COPY;
            case 1 -> ConflictResolution.OVERWRITE;
            case 2 -> ConflictResolution.SKIP;
            default -> ConflictResolution.BREAK;
        };
    }

    private String copyName(String name) {
        int dot = name.lastIndexOf('.');
        // The number goes before the last dot. Example: "report.pdf" becomes "report (1).pdf", or
        // "report (2).pdf" if that is taken. A name with no dot, or only a leading one like
        // ".env", gets the suffix at its end.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // The listing is finite, so the loop always ends at the first free number.
        for (int i = 1;; i++) {
            String candidate = base + " (" + i + ")" + extension;
            if (!nameExists(candidate)) {
                return candidate;
            }
        }
    }

    private void upload() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
        // open returns null when the user cancels, and nothing is added.
        if (dialog.open() == null) {
            return;
        }
        List<File> files = new ArrayList<>();
        for (String fileName : dialog.getFileNames()) {
            // getFileNames gives names relative to the chosen folder, so each is joined with the
            // filter path.
            files.add(new File(dialog.getFilterPath(), fileName));
        }
        addFiles(files);
    }

    /** Adds the files chosen to the bucket, asking what to do when a name exists. */
    void addFiles(List<File> files) {
        for (File file : files) {
            String name = file.getName();
            if (nameExists(name)) {
                ConflictResolution resolution = askConflict(name);
                // BREAK stops the whole batch, but files already uploaded in this call stay in the
                // bucket.
                if (resolution == ConflictResolution.BREAK) {
                    break;
                }
                if (resolution == ConflictResolution.SKIP) {
                    continue;
                }
                if (resolution == ConflictResolution.CREATE_COPY) {
                    name = copyName(name);
                } else {
                    // Iterates over a copy because removeFile removes from listing.files. Every
                    // file with that name is deleted from the bucket and the view before the
                    // upload.
                    for (Object existing : new ArrayList<>(listing.files)) {
                        GridFileInfo info = (GridFileInfo) existing;
                        if (info.getName().equals(name)) {
                            bucket.delete((BsonValue) info.getId());
                            removeFile(info);
                        }
                    }
                }
            }
            // The source stream is closed by try-with-resources whether or not the upload
            // succeeds.
            try (InputStream in = Files.newInputStream(file.toPath())) {
                onStart();
                // uploadFromStream returns the new file's ObjectId, which is wrapped as a
                // BsonObjectId to query by _id.
                BsonValue id = new org.bson.BsonObjectId(bucket.uploadFromStream(name, in));
                // The stored entry is read back for its length and upload date; if it isn't found,
                // no row is added.
                GridFSFile stored = bucket.find(Filters.eq("_id", id)).first();
                if (stored != null) {
                    addFile(GridFileInfo.fromGridFile(stored));
                }
            } catch (Exception e) {
                // A failure is reported for this file only, and the loop goes on with the next
                // one.
                MessageDialogs.showThrowableDialog(getShell(), "Add File", e);
            } finally {
                // Runs even after a failure, so the table is enabled again and the count restored.
                onFinish();
            }
        }
    }

    private void download() {
        GridFileInfo file = selectedFile();
        if (file == null) {
            return;
        }
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        // The dialog suggests the stored file name.
        dialog.setFileName(file.getName());
        String path = dialog.open();
        if (path != null) {
            saveFile(file, path);
        }
    }

    /** Writes the file's content from the bucket to the path chosen. */
    void saveFile(GridFileInfo file, String path) {
        // Opened without options, the output file is created, or truncated if it exists.
        try (OutputStream out = Files.newOutputStream(new File(path).toPath())) {
            bucket.downloadToStream((BsonValue) file.getId(), out);
        } catch (Exception e) {
            MessageDialogs.showThrowableDialog(getShell(), "Save File", e);
        }
    }

    private void delete() {
        // The prompt names the file from the first column when one row is selected, and otherwise
        // gives the number of files.
        TableItem[] selection = table.getSelection();
        if (selection.length == 0 || !MessageDialogs.confirmWithPrompt(getShell(), "Remove File",
                "Remove " + (selection.length == 1 ? selection[0].getText(0) : selection.length + " files")
                        + " from the bucket?", "Remove")) {
            return;
        }
        for (TableItem item : selection) {
            GridFileInfo file = (GridFileInfo) item.getData();
            // Each file is deleted from the bucket, then its row and listing entry go; no refresh
            // follows.
            bucket.delete((BsonValue) file.getId());
            removeFile(file);
        }
    }

    private void rename() {
        GridFileInfo file = selectedFile();
        if (file == null) {
            return;
        }
        InputDialog dialog = new InputDialog(getShell(), "Rename File", "New file name:", file.getName(),
                text -> text.isBlank() ? "The name must not be empty." : null);
        // Cancel or an unchanged name does nothing. The new name is used as typed, without
        // trimming.
        if (dialog.open() != InputDialog.OK || dialog.getValue().equals(file.getName())) {
            return;
        }
        bucket.rename((BsonValue) file.getId(), dialog.getValue());
        // The listing is read again so the table shows the new name.
        refresh();
    }

    private MongoCollection<Document> filesCollection() {
        // GridFS keeps its file documents in the collection named after the bucket plus ".files".
        return connection.getDatabase(database).getCollection(bucket.getBucketName() + ".files");
    }

    private void editMetadata() {
        GridFileInfo file = selectedFile();
        if (file == null) {
            return;
        }
        // The current metadata is read from the database, not from the listing, so the dialog
        // starts from the stored value.
        Document stored = filesCollection().find(Filters.eq("_id", file.getId())).first();
        // When the stored metadata is missing or isn't a document, the dialog starts with "{}".
        Object current = stored == null ? null : stored.get(GridFsPredefinedField.METADATA.toString());
        InputDialog dialog = new InputDialog(getShell(), "Edit Metadata", "Metadata of " + file.getName() + " (JSON):",
                current instanceof Document doc ? doc.toJson(MongoClientSettings.getDefaultCodecRegistry()
                        .get(Document.class)) : "{}", text -> {
                    // Each edit is parsed. A message returned here is shown by InputDialog and
                    // disables OK until the JSON parses.
                    try {
                        Document.parse(text);
                        return null;
                    } catch (RuntimeException e) {
                        return "Invalid JSON: " + e.getMessage();
                    }
                }) {
            // Makes the input multi-line and scrollable so longer JSON can be edited.
            @Override
            protected int getInputTextStyle() {
                return SWT.MULTI | SWT.BORDER | SWT.V_SCROLL;
            }
        };
        if (dialog.open() != InputDialog.OK) {
            return;
        }
        // $set replaces the whole metadata field with the parsed document.
        filesCollection().updateOne(Filters.eq("_id", file.getId()),
                Updates.set(GridFsPredefinedField.METADATA.toString(), Document.parse(dialog.getValue())));
        refresh();
    }

    /** Copies the files and chunks of the bucket into a new bucket of the database. */
    private void copyBucket() {
        InputDialog dialog = new InputDialog(getShell(), "Copy Bucket", "Name of the new bucket:",
                bucket.getBucketName() + "_copy", text -> text.isBlank() ? "The name must not be empty." : null);
        if (dialog.open() != InputDialog.OK) {
            return;
        }
        String target = dialog.getValue().trim();
        MongoDatabase db = connection.getDatabase(database);
        // The files documents are copied first, then the chunks, as read and with _id kept, so the
        // chunks still point at their files entries in the new bucket.
        for (String suffix : new String[] {".files", ".chunks"}) {
            MongoCollection<Document> to = db.getCollection(target + suffix);
            List<Document> batch = new ArrayList<>();
            for (Document doc : db.getCollection(bucket.getBucketName() + suffix).find()) {
                batch.add(doc);
                // Inserting in batches of 500 bounds each insertMany. Example: 1,234 documents go
                // in as 500, 500 and 234.
                if (batch.size() == 500) {
                    to.insertMany(batch);
                    batch.clear();
                }
            }
            if (!batch.isEmpty()) {
                to.insertMany(batch);
            }
        }
        MessageDialogs.showInfoMessage(getShell(), "Copy Bucket",
                "Bucket " + bucket.getBucketName() + " was copied to " + target + ".");
    }

    private void dropBucket() {
        if (!MessageDialogs.confirmWithPrompt(getShell(), "Drop Bucket",
                "Drop bucket " + bucket.getBucketName() + " with all its files?", "Drop")) {
            return;
        }
        // drop removes the bucket's files and chunks. The view is then emptied locally, without a
        // refresh.
        bucket.drop();
        listing.files.clear();
        table.removeAll();
        showCount();
    }
}
