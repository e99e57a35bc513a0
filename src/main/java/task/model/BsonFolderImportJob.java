package task.model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.DataTabManager;
import t3.task.feature.FeatureGate;
import t3.utils.export.InsertionMode;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.tasks.copy.indexes.CopyJob;

/**
 * Imports a dump folder as mongodump writes it: one folder per database holding
 * &lt;collection&gt;.bson files (and &lt;collection&gt;.metadata.json with the indexes), or a single
 * database folder. The indexes are created after the documents.
 */
public class BsonFolderImportJob extends BsonImportJob {

    private File folder;

    public BsonFolderImportJob(String name, File folder) {
        super(name);
        this.folder = folder;
    }

    protected BsonFolderImportJob(Map map) {
        super(map);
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
        JobOperations.run(this, "BSON Import from " + folder.getName(), synchronous, (operation, cancelled) -> {
            app.utils.connman.Connection connection = JobOperations.connection(options.getConnectionId());
            operation.setFile(folder);
            long total = 0;
            for (File bson : bsonFiles(folder)) {
                if (cancelled.get()) {
                    break;
                }
                String database = target(databaseOf(bson));
                String collection = bson.getName().substring(0, bson.getName().length() - ".bson".length());
                MongoCollection<Document> target = connection.getDatabase(database).getCollection(collection);
                if (options.isDropFirst()) {
                    target.drop();
                }
                long count;
                try (InputStream in = new BufferedInputStream(Files.newInputStream(bson.toPath()))) {
                    count = JobOperations.insertInBatches(target, () -> JobOperations.readBson(in), cancelled::get, n -> { });
                }
                createIndexes(connection, database, collection, new File(bson.getParentFile(), collection + ".metadata.json"));
                operation.setMessage("Imported " + count + " document(s) into " + database + "." + collection);
                total += count;
            }
            operation.setMessage("Imported " + total + " document(s) from " + folder.getName());
        });
    }

    /** The .bson files of the folder, or of its database subfolders. */
    private static List<File> bsonFiles(File folder) {
        List<File> files = new ArrayList<>();
        File[] entries = folder.listFiles();
        if (entries == null) {
            throw new IllegalStateException("The folder " + folder + " cannot be read.");
        }
        for (File entry : entries) {
            if (entry.isFile() && entry.getName().endsWith(".bson")) {
                files.add(entry);
            } else if (entry.isDirectory()) {
                File[] nested = entry.listFiles((dir, name) -> name.endsWith(".bson"));
                if (nested != null) {
                    files.addAll(List.of(nested));
                }
            }
        }
        return files;
    }

    private String databaseOf(File bson) {
        File parent = bson.getParentFile();
        return parent.equals(folder) ? folder.getName() : parent.getName();
    }

    private static void createIndexes(app.utils.connman.Connection connection, String database, String collection, File metadata) throws java.io.IOException {
        if (!metadata.isFile()) {
            return;
        }
        Document parsed = Document.parse(Files.readString(metadata.toPath(), StandardCharsets.UTF_8));
        Object indexes = parsed.get("indexes");
        if (indexes instanceof List<?> list && !list.isEmpty()) {
            List<Document> specs = new ArrayList<>();
            list.forEach(spec -> specs.add((Document) spec));
            new CopyJob(connection, database, collection, InsertionMode.SKIP).createIndexes(specs, true, true);
        }
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "BsonFolderImportTask");
    }
}
