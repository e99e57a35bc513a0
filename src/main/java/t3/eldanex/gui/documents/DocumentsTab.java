package t3.eldanex.gui.documents;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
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

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.tabs.ClosableTab;

/**
 * The files of a GridFS bucket: listed with their size and upload date; files can be uploaded,
 * saved to disk and deleted.
 */
public class DocumentsTab extends Composite {

    private final GridFSBucket bucket;
    private final Table table;
    private final Label status;

    private DocumentsTab(Composite parent, Connection connection, String database, String bucketName) {
        super(parent, SWT.NONE);
        this.bucket = GridFSBuckets.create(connection.getDatabase(database), bucketName);
        setLayout(new GridLayout(1, false));

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
        addItem(toolBar, "Refresh", this::refresh);
        addItem(toolBar, "Add File...", this::upload);
        addItem(toolBar, "Save File...", this::download);
        addItem(toolBar, "Remove File", this::delete);

        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        for (String title : new String[] {"File name", "Size (bytes)", "Uploaded", "_id"}) {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(title);
            column.setWidth(180);
        }
        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
    }

    /**
     * @param database the database of the bucket
     * @param bucketName the bucket, e.g. "fs"
     */
    public static DocumentsTab create(Composite parent, AppWindow appWindow, Connection connection, String database,
            String bucketName, ClosableTab item) {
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

    public void refresh() {
        table.removeAll();
        List<GridFSFile> files = bucket.find().into(new ArrayList<>());
        for (GridFSFile file : files) {
            TableItem item = new TableItem(table, SWT.NONE);
            item.setData(file.getObjectId());
            item.setText(new String[] {file.getFilename(), String.valueOf(file.getLength()),
                    String.valueOf(file.getUploadDate()), String.valueOf(file.getObjectId())});
        }
        status.setText(files.size() + " file(s) in bucket " + bucket.getBucketName());
    }

    private void upload() {
        String path = new FileDialog(getShell(), SWT.OPEN).open();
        if (path == null) {
            return;
        }
        File file = new File(path);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            bucket.uploadFromStream(file.getName(), in);
        } catch (Exception e) {
            MessageDialogs.showThrowableDialog(getShell(), "Add File", e);
        }
        refresh();
    }

    private void download() {
        TableItem[] selection = table.getSelection();
        if (selection.length == 0) {
            return;
        }
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFileName(selection[0].getText(0));
        String path = dialog.open();
        if (path == null) {
            return;
        }
        try (OutputStream out = Files.newOutputStream(new File(path).toPath())) {
            bucket.downloadToStream((ObjectId) selection[0].getData(), out);
        } catch (Exception e) {
            MessageDialogs.showThrowableDialog(getShell(), "Save File", e);
        }
    }

    private void delete() {
        TableItem[] selection = table.getSelection();
        if (selection.length == 0 || !MessageDialogs.confirmWithPrompt(getShell(), "Remove File",
                "Remove " + selection[0].getText(0) + " from the bucket?", "Remove")) {
            return;
        }
        bucket.delete((ObjectId) selection[0].getData());
        refresh();
    }
}
