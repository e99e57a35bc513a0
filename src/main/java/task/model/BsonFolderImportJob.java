/*
 * Saved import task holding a mongodump folder. The folder round-trips as its path string under
 * "folder", a null folder being stored as null. execute passes that path to the restore method
 * inherited from BsonImportJob, which puts it last in the mongorestore command, after the options
 * that restore builds.
 */
package task.model;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.eldanex.gui.DataTabManager;
import t3.task.feature.FeatureGate;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Imports a dump folder as mongodump writes it: one folder per database holding
 * &lt;collection&gt;.bson files (and &lt;collection&gt;.metadata.json with the indexes), or a single
 * database folder, restored by mongorestore (the indexes after the documents).
 */
public class BsonFolderImportJob extends BsonImportJob {

    private File folder;

    public BsonFolderImportJob(String name, File folder) {
        super(name);
        this.folder = folder;
    }

    protected BsonFolderImportJob(Map map) {
        super(map);
        // A stored null path gives a null folder instead of new File(null), which would throw a
        // NullPointerException.
        folder = map.get("folder") == null ? null : new File((String) map.get("folder"));
    }

    public File getFolder() {
        return folder;
    }

    public void setFolder(File folder) {
        this.folder = folder;
    }

    @Override
    protected Map toMap() {
        Map map = super.toMap();
        map.put("folder", folder == null ? null : folder.getPath());
        return map;
    }

    @Override
    public ManagedJob duplicate() {
        return new BsonFolderImportJob(toMapWithoutId());
    }

    @Override
    public FeatureGate getTaskType() {
        return FeatureGate.BSON_FOLDER_IMPORT;
    }

    @Override
    public String getDescription() {
        return "BSON import of the folder " + folder;
    }

    @Override
    public void launchEditor(Connection connection) {
        if (isEditable()) {
            DataTabManager.getInstance().openBsonFolderImport(connection, this);
        }
    }

    @Override
    public void execute(boolean synchronous) {
        // The folder must be set before execute: its name is read for the title before
        // JobOperations.run receives the work.
        JobOperations.run(this, "BSON Import from " + folder.getName(), synchronous, (operation, cancelled) -> {
            operation.setFile(folder);
            restore(operation, List.of(folder.getPath()));
        });
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "BsonFolderImportTask");
    }
}
