/*
 * Maps one database of a connection to its folder in the history store, and supplies the file
 * helpers that the capture and stats repositories share. The path is the connection id under
 * CollectionHistoryFiles.directory, then the URL-encoded database name, the URL-encoded collection
 * name and the request id's nanoseconds. Encoding keeps names with slashes as one path segment.
 * Single documents are written whole through a temporary file and a move. Step and after files
 * hold one Extended JSON document per line, written by writeLine and read back by readLines.
 * deleteTree and sizeOf walk a request or collection folder.
 */
package t3.capture.storage.mongo.database;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import com.mongodb.MongoClientSettings;

import app.utils.connman.Connection;
import t3.capture.RequestId;
import t3.history.storage.local.files.CollectionHistoryFiles;

/**
 * The collection history store of one database of a connection: a folder under the collection
 * history folder, with one folder per collection and in it one folder per captured request. Files
 * hold documents as canonical Extended JSON, one per line, so every BSON type reads back as it was.
 */
public class CaptureDatabase {

    /** The request's description: id, time, action, update type, filter. */
    public static final String CAPTURE_FILE = "capture.json";
    /** The documents captured before the change, one step per line. */
    public static final String STEPS_FILE = "steps.jsonl";
    /** Counts and status of the change, written once it completed. */
    public static final String STATS_FILE = "stats.json";
    /** The updated documents as they were right after the update. */
    public static final String AFTER_FILE = "after.jsonl";
    /** Suffix of files still being written; the loader removes leftovers at start. */
    public static final String TEMP_SUFFIX = ".tmp";

    /**
     * Extended mode keeps BSON types such as dates, ObjectIds and 64-bit numbers as typed
     * wrappers, so Document.parse in readDocument and readLines gives back the same types rather
     * than plain strings or doubles.
     */
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();

    private final Connection connection;
    private final String databaseName;
    private final Path directory;

    public CaptureDatabase(Connection connection, String databaseName) {
        this.connection = connection;
        this.databaseName = databaseName;
        // Example: connection id 7 and database "a/b c" give the folder 7/a%2Fb+c under the
        // history folder, since URLEncoder turns the slash into %2F and the space into a plus
        // sign.
        this.directory = CollectionHistoryFiles.directory
                .resolve(String.valueOf(connection.getId()))
                .resolve(encode(databaseName));
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public Path getDirectory() {
        return directory;
    }

    public Path collectionDirectory(String collection) {
        return directory.resolve(encode(collection));
    }

    public Path requestDirectory(String collection, RequestId requestId) {
        // Request folders are named by the request id's nanoseconds, the same number stored as
        // requestId in capture.json and stats.json.
        return collectionDirectory(collection).resolve(Long.toString(requestId.getNanos()));
    }

    /**
     * The folders of the requests captured for a collection; none when nothing was captured.
     */
    public List<Path> listRequests(String collection) throws IOException {
        Path dir = collectionDirectory(collection);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only folders count, so stray files in the collection folder are ignored. The order
            // is whatever the file system lists.
            return files.filter(Files::isDirectory).toList();
        }
    }

    public static String toJson(Document document) {
        // the driver's codecs, so that driver types in a document (DBRef) are written too
        return document.toJson(JSON, MongoClientSettings.getDefaultCodecRegistry().get(Document.class));
    }

    /**
     * Writes the document through a temporary file, so a reader never sees half a file.
     */
    public static void writeDocument(Path file, Document document) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary name is the final name plus .tmp in the same folder, which keeps the move
        // on one file system, as ATOMIC_MOVE needs.
        Path temp = file.resolveSibling(file.getFileName() + TEMP_SUFFIX);
        Files.writeString(temp, toJson(document), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public static Document readDocument(Path file) throws IOException {
        return Document.parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    public static void writeLine(Writer writer, Document document) throws IOException {
        writer.write(toJson(document));
        // The newline ends each document. toJson writes no line breaks inside a document, which
        // readLines relies on to parse one document per line.
        writer.write('\n');
    }

    public static List<Document> readLines(Path file) throws IOException {
        List<Document> documents = new ArrayList<>();
        // A missing file reads as an empty list, and blank lines are skipped rather than parsed.
        if (!Files.exists(file)) {
            return documents;
        }
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    documents.add(Document.parse(line));
                }
            }
        }
        return documents;
    }

    /**
     * Removes a folder with everything in it; a missing folder is not an error.
     */
    public static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Deepest paths go first, so each folder is empty by the time it is deleted. For
            // example, dir/a/b.json (name count n+2) goes before dir/a (n+1), which goes before
            // dir (n).
            List<Path> all = files.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList();
            for (Path path : all) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * The bytes the files of a folder take.
     */
    public static long sizeOf(Path dir) {
        if (!Files.exists(dir)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Sums file lengths only, so folders add nothing. Any error while walking yields 0
            // rather than a partial sum.
            return files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
        } catch (IOException e) {
            return 0;
        }
    }
}
