/*
 * Copies the documents of one database's collections into a dump folder as raw BSON, with an index
 * file beside each, through the MongoDB driver.
 */
package standin.tools;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.ByteBuf;
import org.bson.Document;
import org.bson.RawBsonDocument;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

/**
 * Stand-in for MongoDB's mongodump, which the registries here don't serve. It writes a real dump
 * folder through the MongoDB driver: &lt;out&gt;/&lt;db&gt;/&lt;collection&gt;.bson (the documents one after
 * the other as BSON) and &lt;collection&gt;.metadata.json (the indexes). Options as mongodump takes
 * them (--name=value): --uri, --db, --collection (all collections when left out), --query, --out
 * (default "dump").
 * The script mongodump beside this file starts it; point the MongoDB Tools settings at that script.
 */
public final class MongoDump {

    private MongoDump() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = options(args);
        String database = options.get("db");
        // A missing --db fails here, whereas mongodump then dumps every database.
        if (database == null) {
            throw new IllegalArgumentException("--db is needed");
        }
        Path folder = Path.of(options.getOrDefault("out", "dump"), database);
        Files.createDirectories(folder);
        Document query = Document.parse(options.getOrDefault("query", "{}"));
        try (MongoClient client = MongoClients.create(options.getOrDefault("uri", "mongodb://127.0.0.1:27017"))) {
            MongoDatabase db = client.getDatabase(database);
            List<String> names = options.containsKey("collection") ? List.of(options.get("collection"))
                    : db.listCollectionNames().into(new ArrayList<>());
            for (String name : names) {
                long count = 0;
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(folder.resolve(name + ".bson")))) {
                    for (RawBsonDocument document : db.getCollection(name, RawBsonDocument.class).find(query)) {
                        ByteBuf bytes = document.getByteBuffer();
                        byte[] data = new byte[bytes.remaining()];
                        bytes.get(data);
                        out.write(data);
                        count++;
                    }
                }
                // The metadata holds only the indexes and the collection name, where mongodump
                // also writes the collection options.
                Document metadata = new Document("indexes", db.getCollection(name).listIndexes().into(new ArrayList<>()))
                        .append("collectionName", name);
                Files.writeString(folder.resolve(name + ".metadata.json"), metadata.toJson(), StandardCharsets.UTF_8);
                System.out.println("done dumping " + database + "." + name + " (" + count + " documents)");
            }
        }
    }

    /** The options: --name=value, or "true" for a switch (--drop); a bare argument is "path". */
    static Map<String, String> options(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            if (!arg.startsWith("--")) {
                options.put("path", arg);
            } else {
                int equals = arg.indexOf('=');
                options.put(arg.substring(2, equals < 0 ? arg.length() : equals), equals < 0 ? "true" : arg.substring(equals + 1));
            }
        }
        return options;
    }
}
