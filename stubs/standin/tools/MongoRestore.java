/*
 * Reads every namespace's documents and index specs from a dump folder or archive into memory,
 * then inserts them collection by collection and rebuilds the indexes.
 */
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.bson.Document;
import org.bson.RawBsonDocument;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;

/**
 * Stand-in for MongoDB's mongorestore, which the registries here don't serve. It reads a dump
 * folder as mongodump writes it (&lt;dir&gt;/&lt;db&gt;/&lt;collection&gt;.bson, documents one after the
 * other as BSON, with the indexes in &lt;collection&gt;.metadata.json), or an archive as mongodump
 * --archive writes it (a prelude of collection metadata, then blocks of documents each after a header
 * naming its namespace), and inserts it through the MongoDB driver. Options as mongorestore takes
 * them: --uri, --drop, --archive=file, --gzip (a gzipped archive), --nsFrom/--nsTo (namespace
 * patterns with $name$ variables and * wildcards), and the folder (default "dump"). It ends with
 * mongorestore's count line. The script mongorestore beside this file starts it.
 */
public final class MongoRestore {

    private static final int MAGIC = 0x8199e26d;

    private MongoRestore() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = MongoDump.options(args);
        // namespace "db.collection" to its documents and its metadata (the indexes)
        Map<String, List<RawBsonDocument>> documents = new LinkedHashMap<>();
        Map<String, Document> metadata = new LinkedHashMap<>();
        if (options.containsKey("archive")) {
            // A bare --archive reaches here as the file name "true", whereas mongorestore then
            // reads the archive from standard input.
            readArchive(Path.of(options.get("archive")), options.containsKey("gzip"), documents, metadata);
        } else {
            // Only files ending in .bson are read, so a folder of .bson.gz files is skipped even
            // with --gzip, which mongorestore would read.
            readFolder(Path.of(options.getOrDefault("path", "dump")), documents, metadata);
        }
        long restored = 0;
        try (MongoClient client = MongoClients.create(options.getOrDefault("uri", "mongodb://127.0.0.1:27017"))) {
            for (Map.Entry<String, List<RawBsonDocument>> entry : documents.entrySet()) {
                String[] namespace = rename(entry.getKey(), options.get("nsFrom"), options.get("nsTo")).split("\\.", 2);
                String database = namespace[0];
                String name = namespace[1];
                MongoCollection<RawBsonDocument> collection = client.getDatabase(database).getCollection(name, RawBsonDocument.class);
                if (options.containsKey("drop")) {
                    collection.drop();
                }
                if (!entry.getValue().isEmpty()) {
                    // A duplicate _id or other write error throws out of insertMany and ends the
                    // run, whereas mongorestore counts such documents as failed and goes on.
                    collection.insertMany(entry.getValue());
                }
                Document meta = metadata.get(entry.getKey());
                for (Object index : meta == null ? List.of() : meta.getList("indexes", Object.class, List.of())) {
                    Document spec = (Document) index;
                    if (!"_id_".equals(spec.getString("name"))) {
                        // Only the key, name and unique flag are carried over, so other index
                        // options such as sparse or TTL are dropped, unlike mongorestore, and
                        // collection options in the metadata are never applied.
                        client.getDatabase(database).getCollection(name).createIndex((Document) spec.get("key"),
                                new IndexOptions().name(spec.getString("name")).unique(spec.getBoolean("unique", false)));
                    }
                }
                restored += entry.getValue().size();
                System.out.println("restored " + database + "." + name + " (" + entry.getValue().size() + " documents)");
            }
        }
        // The failed count is always 0 here, whatever happened.
        System.out.println(restored + " document(s) restored successfully. 0 document(s) failed to restore.");
    }

    private static void readFolder(Path dump, Map<String, List<RawBsonDocument>> documents, Map<String, Document> metadata)
            throws IOException {
        List<Path> files;
        try (Stream<Path> found = Files.walk(dump, 2)) {
            files = found.filter(p -> p.toString().endsWith(".bson")).sorted().toList();
        }
        for (Path file : files) {
            String name = file.getFileName().toString().replaceFirst("\\.bson$", "");
            String namespace = file.getParent().getFileName() + "." + name;
            List<RawBsonDocument> read = documents.computeIfAbsent(namespace, n -> new ArrayList<>());
            try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
                for (RawBsonDocument document; (document = next(in)) != null; ) {
                    read.add(document);
                }
            }
            Path meta = file.resolveSibling(name + ".metadata.json");
            if (Files.exists(meta)) {
                metadata.put(namespace, Document.parse(Files.readString(meta, StandardCharsets.UTF_8)));
            }
        }
    }

    private static void readArchive(Path archive, boolean gzip, Map<String, List<RawBsonDocument>> documents,
            Map<String, Document> metadata) throws IOException {
        try (InputStream raw = new BufferedInputStream(Files.newInputStream(archive));
             InputStream in = gzip ? new BufferedInputStream(new GZIPInputStream(raw)) : raw) {
            byte[] magic = in.readNBytes(4);
            if (magic.length < 4 || ByteBuffer.wrap(magic).order(ByteOrder.LITTLE_ENDIAN).getInt() != MAGIC) {
                throw new IOException(archive + " is not a mongodump archive" + (gzip ? "" : " (a gzipped one needs --gzip)"));
            }
            // prelude: the archive header, then one metadata document per collection, up to a terminator
            next(in);
            for (RawBsonDocument entry; (entry = next(in)) != TERMINATOR && entry != null; ) {
                String namespace = entry.getString("db").getValue() + "." + entry.getString("collection").getValue();
                documents.put(namespace, new ArrayList<>());
                String meta = entry.containsKey("metadata") ? entry.getString("metadata").getValue() : "";
                if (!meta.isBlank()) {
                    metadata.put(namespace, Document.parse(meta));
                }
            }
            // body: a namespace header, its documents, a terminator; repeated
            for (RawBsonDocument header; (header = next(in)) != null; ) {
                if (header == TERMINATOR) {
                    continue;
                }
                String namespace = header.getString("db").getValue() + "." + header.getString("collection").getValue();
                List<RawBsonDocument> read = documents.computeIfAbsent(namespace, n -> new ArrayList<>());
                for (RawBsonDocument document; (document = next(in)) != TERMINATOR && document != null; ) {
                    read.add(document);
                }
            }
        }
    }

    /** Marks a length of -1, which ends a block of an archive. */
    private static final RawBsonDocument TERMINATOR = new RawBsonDocument(new byte[] {5, 0, 0, 0, 0});

    /** The next BSON document of the stream, TERMINATOR for a length of -1, null at its end. */
    private static RawBsonDocument next(InputStream in) throws IOException {
        byte[] length = in.readNBytes(4);
        if (length.length == 0) {
            return null;
        }
        int size = length.length < 4 ? 0 : ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (size == -1) {
            return TERMINATOR;
        }
        if (size < 5) {
            throw new IOException("Truncated or invalid BSON data");
        }
        byte[] data = new byte[size];
        System.arraycopy(length, 0, data, 0, 4);
        if (in.readNBytes(data, 4, size - 4) < size - 4) {
            throw new IOException("Truncated BSON document");
        }
        return new RawBsonDocument(data);
    }

    /** The namespace as --nsTo names it, when it matches --nsFrom ($name$ variables, * wildcards); else as it is. */
    static String rename(String namespace, String from, String to) {
        if (from == null || to == null) {
            return namespace;
        }
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher parts = Pattern.compile("\\$(\\w+)\\$|\\*").matcher(from);
        int end = 0;
        while (parts.find()) {
            regex.append(Pattern.quote(from.substring(end, parts.start()))).append("(.*?)");
            names.add(parts.group(1) == null ? "*" : parts.group(1));
            end = parts.end();
        }
        regex.append(Pattern.quote(from.substring(end)));
        Matcher match = Pattern.compile(regex.toString()).matcher(namespace);
        if (!match.matches()) {
            return namespace;
        }
        String renamed = to;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            renamed = name.equals("*") ? renamed.replaceFirst("\\*", Matcher.quoteReplacement(match.group(i + 1)))
                    : renamed.replace("$" + name + "$", match.group(i + 1));
        }
        return renamed;
    }
}
