package standin.tools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.RawBsonDocument;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;

/**
 * Stand-in for MongoDB's mongorestore, which the registries here don't serve. It reads a dump
 * folder as mongodump writes it (&lt;dir&gt;/&lt;db&gt;/&lt;collection&gt;.bson, documents one after the
 * other as BSON, with the indexes in &lt;collection&gt;.metadata.json) and inserts it through the
 * MongoDB driver. Options as mongorestore takes them: --uri, --drop, and the folder (default
 * "dump"). The script mongorestore beside this file starts it.
 */
public final class MongoRestore {

    private MongoRestore() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = MongoDump.options(args);
        Path dump = Path.of(options.getOrDefault("path", "dump"));
        List<Path> files;
        try (Stream<Path> found = Files.walk(dump, 2)) {
            files = found.filter(p -> p.toString().endsWith(".bson")).sorted().toList();
        }
        try (MongoClient client = MongoClients.create(options.getOrDefault("uri", "mongodb://127.0.0.1:27017"))) {
            for (Path file : files) {
                String database = file.getParent().getFileName().toString();
                String name = file.getFileName().toString().replaceFirst("\\.bson$", "");
                MongoCollection<RawBsonDocument> collection = client.getDatabase(database).getCollection(name, RawBsonDocument.class);
                if (options.containsKey("drop")) {
                    collection.drop();
                }
                List<RawBsonDocument> documents = new ArrayList<>();
                try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
                    for (byte[] length; (length = in.readNBytes(4)).length == 4; ) {
                        byte[] data = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                        System.arraycopy(length, 0, data, 0, 4);
                        if (in.readNBytes(data, 4, data.length - 4) < data.length - 4) {
                            throw new IOException("Truncated BSON document in " + file);
                        }
                        documents.add(new RawBsonDocument(data));
                    }
                }
                if (!documents.isEmpty()) {
                    collection.insertMany(documents);
                }
                Path metadata = file.resolveSibling(name + ".metadata.json");
                if (Files.exists(metadata)) {
                    for (Object index : Document.parse(Files.readString(metadata, StandardCharsets.UTF_8)).getList("indexes", Object.class)) {
                        Document spec = (Document) index;
                        if (!"_id_".equals(spec.getString("name"))) {
                            client.getDatabase(database).getCollection(name).createIndex((Document) spec.get("key"),
                                    new IndexOptions().name(spec.getString("name")).unique(spec.getBoolean("unique", false)));
                        }
                    }
                }
                System.out.println("restored " + database + "." + name + " (" + documents.size() + " documents)");
            }
        }
    }
}
