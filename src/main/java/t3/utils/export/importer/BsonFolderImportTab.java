/*
 * Builds an editor form for a BSON folder import job and writes the form back into the job. The
 * folder field starts from the File passed to create rather than from the job. Connection,
 * database and drop flag start from the job's options, and a non-null connection id argument wins
 * over the stored one. applyFields returns an error text unless the path is an existing directory
 * and a connection is chosen; otherwise it stores everything and returns null.
 */
package t3.utils.export.importer;

import java.io.File;
import java.util.UUID;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.export.tabs.AbstractImportTab;
import t3.utils.swt.tabs.ClosableTab;
import task.model.BsonFolderImportJob;
import task.model.ManagedJob;

/**
 * Edits and runs the import of a mongodump folder.
 */
public class BsonFolderImportTab extends AbstractImportTab {

    private final BsonFolderImportJob job;
    private final Text folder;
    private final Combo connection;
    private final Text database;
    private final Button dropFirst;

    private BsonFolderImportTab(Composite parent, ClosableTab tabItem, UUID connectionId, BsonFolderImportJob job, File folder) {
        super(parent, tabItem, "BSON Import (mongodump folder)");
        this.job = job;
        // A null folder leaves the path field empty, so the user must pick one before applyFields
        // accepts the form.
        this.folder = addPath("Dump folder", folder == null ? null : folder.getPath(), true, false);
        connection = addConnection("Connection", connectionId != null ? connectionId : job.getOptions().getConnectionId());
        database = addText("Into database (blank keeps the dump's)", job.getOptions().getTargetDatabase());
        dropFirst = addCheck("Drop each collection first", job.getOptions().isDropFirst());
    }

    public static BsonFolderImportTab create(Composite parent, ClosableTab tabItem, UUID connectionId, BsonFolderImportJob job, File folder) {
        return new BsonFolderImportTab(parent, tabItem, connectionId, job, folder);
    }

    @Override
    protected ManagedJob getJob() {
        return job;
    }

    @Override
    protected String applyFields() {
        if (value(folder) == null || !new File(value(folder)).isDirectory() || connectionOf(connection) == null) {
            return "Choose an existing dump folder and the target connection.";
        }
        job.setFolder(new File(value(folder)));
        job.getOptions().setConnectionId(connectionOf(connection));
        job.getOptions().setTargetDatabase(value(database));
        job.getOptions().setDropFirst(dropFirst.getSelection());
        return null;
    }
}
