/*
 * Builds an editor form for a BSON archive import job and copies the form back into the job when
 * asked. The constructor fills the widgets from the job, except that a connection id passed to
 * create takes precedence over the one stored in the job's options. applyFields validates the form
 * and only then writes the archive path, connection, target database and drop flag into the job.
 * It returns an error text on failure or null on success.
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
import task.model.BsonArchiveImportJob;
import task.model.ManagedJob;

/**
 * Edits and runs the import of a mongodump archive file.
 */
public class BsonArchiveImportTab extends AbstractImportTab {

    private final BsonArchiveImportJob job;
    private final Text archive;
    private final Combo connection;
    private final Text database;
    private final Button dropFirst;

    private BsonArchiveImportTab(Composite parent, ClosableTab tabItem, UUID connectionId, BsonArchiveImportJob job) {
        super(parent, tabItem, "BSON Import (mongodump archive)");
        this.job = job;
        archive = addPath("Archive file", job.getArchive(), false, false);
        connection = addConnection("Connection", connectionId != null ? connectionId : job.getOptions().getConnectionId());
        database = addText("Into database (blank keeps the archive's)", job.getOptions().getTargetDatabase());
        dropFirst = addCheck("Drop each collection first", job.getOptions().isDropFirst());
    }

    public static BsonArchiveImportTab create(Composite parent, ClosableTab tabItem, UUID connectionId, BsonArchiveImportJob job) {
        return new BsonArchiveImportTab(parent, tabItem, connectionId, job);
    }

    @Override
    protected ManagedJob getJob() {
        return job;
    }

    @Override
    protected String applyFields() {
        // All-or-nothing check: nothing is written to the job unless the path names an existing
        // regular file and a connection is chosen, so a directory path is refused too.
        if (value(archive) == null || !new File(value(archive)).isFile() || connectionOf(connection) == null) {
            return "Choose an existing archive file and the target connection.";
        }
        job.setArchive(value(archive));
        job.getOptions().setConnectionId(connectionOf(connection));
        job.getOptions().setTargetDatabase(value(database));
        job.getOptions().setDropFirst(dropFirst.getSelection());
        return null;
    }
}
