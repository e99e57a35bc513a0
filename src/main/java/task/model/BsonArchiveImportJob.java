package task.model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.DataTabManager;
import t3.task.feature.FeatureGate;
import t3.utils.export.InsertionMode;
import t3.utils.swt.tabs.Connection;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.tasks.copy.indexes.CopyJob;

/**
 * Imports an archive written by mongodump --archive (optionally gzipped): a prelude naming the
 * collections with their metadata, then blocks of documents, each introduced by a header naming
 * its namespace. The indexes of the metadata are created at the end.
 */
public class BsonArchiveImportJob extends BsonImportJob {

    private static final int MAGIC = 0x8199e26d;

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
            app.utils.connman.Connection connection = JobOperations.connection(options.getConnectionId());
            operation.setFile(file);
            Map<String, List<Document>> indexes = new HashMap<>();
            Set<String> dropped = new HashSet<>();
            long total = 0;
            try (InputStream in = open(file)) {
                byte[] magic = in.readNBytes(4);
                if (magic.length < 4 || ByteBuffer.wrap(magic).order(ByteOrder.LITTLE_ENDIAN).getInt() != MAGIC) {
                    throw new IOException(file.getName() + " is not a mongodump archive.");
                }
                // Prelude: the archive header, then one metadata document per collection.
                Document entry;
                while ((entry = JobOperations.readBson(in)) != null && !entry.containsKey("$terminator")) {
                    if (entry.get("metadata") instanceof String metadata && !metadata.isBlank()) {
                        Object specs = Document.parse(metadata).get("indexes");
                        if (specs instanceof List<?> list) {
                            List<Document> docs = new ArrayList<>();
                            list.forEach(spec -> docs.add((Document) spec));
                            indexes.put(entry.getString("db") + "." + entry.getString("collection"), docs);
                        }
                    }
                }
                // Body: a namespace header, its documents, a terminator; repeated.
                Document header;
                while (!cancelled.get() && (header = JobOperations.readBson(in)) != null) {
                    if (header.containsKey("$terminator")) {
                        continue;
                    }
                    boolean eof = Boolean.TRUE.equals(header.get("EOF"));
                    String database = target(header.getString("db"));
                    String collection = header.getString("collection");
                    MongoCollection<Document> target = connection.getDatabase(database).getCollection(collection);
                    if (options.isDropFirst() && dropped.add(database + "." + collection)) {
                        target.drop();
                    }
                    // the block is read to its terminator, even when cancelled
                    long before = total;
                    total += JobOperations.insertInBatches(target, () -> {
                        Document document;
                        while ((document = JobOperations.readBson(in)) != null && !document.containsKey("$terminator")) {
                            if (!eof) {
                                return document;
                            }
                        }
                        return null;
                    }, () -> false, n -> operation.setMessage(before + n + " document(s) imported"));
                }
            }
            for (Map.Entry<String, List<Document>> entry : indexes.entrySet()) {
                String[] namespace = entry.getKey().split("\\.", 2);
                new CopyJob(connection, target(namespace[0]), namespace[1], InsertionMode.SKIP)
                        .createIndexes(entry.getValue(), true, true);
            }
            operation.setMessage("Imported " + total + " document(s) from " + file.getName());
        });
    }

    /** Gzipped archives are recognised by their first two bytes. */
    private static InputStream open(File file) throws IOException {
        InputStream in = new BufferedInputStream(Files.newInputStream(file.toPath()));
        in.mark(2);
        int first = in.read();
        int second = in.read();
        in.reset();
        return first == 0x1f && second == 0x8b ? new BufferedInputStream(new GZIPInputStream(in)) : in;
    }

    @Override
    public TabDescriptorBase createPresenter() {
        return JobDescriptor.of(this, "BsonArchiveImportTask");
    }
}
