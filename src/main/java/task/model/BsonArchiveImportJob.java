/*
 * Saved import task holding the path of one mongodump archive. The path round-trips through toMap
 * and the map constructor under the key "archive". execute checks the file's first bytes for gzip,
 * then hands mongorestore the matching arguments through the restore method it inherits from
 * BsonImportJob.
 */
package task.model;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import app.eldanex.gui.DataTabManager;
import t3.task.feature.FeatureGate;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Imports an archive written by mongodump --archive (optionally gzipped): a prelude naming the
 * collections with their metadata, then blocks of documents, each introduced by a header naming
 * its namespace; restored by mongorestore --archive.
 */
public class BsonArchiveImportJob extends BsonImportJob {

    private String archive;

    public BsonArchiveImportJob(String name, String archive) {
        super(name);
        this.archive = archive;
    }

    protected BsonArchiveImportJob(Map map) {
        super(map);
        archive = (String) map.get("archive");
    }

    public String getArchive() {
        return archive;
    }

    public void setArchive(String archive) {
        this.archive = archive;
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("archive", archive);
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        // The copy is rebuilt from the map form without the id, so it keeps the archive path and
        // the shared import options.
        return new BsonArchiveImportJob(toMapWithoutId());
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.BSON_ARCHIVE_IMPORT;
    }

    @Override
    public String getDescription() {
        return "BSON import of the archive " + archive;
    }

    @Override
    public void launchEditor(Connection connection) {
        if (isEditable()) {
            DataTabManager.getInstance().openBsonArchiveImport(connection, this);
        }
    }

    @Override
    public void execute(boolean synchronous) {
        File file = new File(archive);
        JobOperations.run(this, "BSON Archive Import from " + file.getName(), synchronous, (operation, cancelled) -> {
            operation.setFile(file);
            // gzipped archives are recognised by their first two bytes
            boolean gzip;
            // A missing or unreadable file fails here, inside the work given to JobOperations.run
            // and before mongorestore starts.
            try (InputStream in = Files.newInputStream(file.toPath())) {
                // The second byte is read only if the first one matched; an empty or one-byte file
                // reads -1 and counts as not gzipped.
                gzip = in.read() == 0x1f && in.read() == 0x8b;
            }
            // The path is passed exactly as stored, and --gzip is added only when both bytes
            // matched.
            restore(operation, gzip ? List.of("--gzip", "--archive=" + archive) : List.of("--archive=" + archive));
        });
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "BsonArchiveImportTask");
    }
}
