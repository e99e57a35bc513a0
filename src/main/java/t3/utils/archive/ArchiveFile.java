/*
 * writeFrom streams the archive in one pass: the MAGIC constant, a prelude document, one metadata
 * document per collection with its index list, a terminator, then for each collection a header,
 * every document, a terminator, an EOF header and another terminator. Every section goes through
 * one stream, which is gzip-wrapped when requested, and write encodes each document as BSON bytes.
 */
package t3.utils.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.bson.BsonBinaryWriter;
import org.bson.Document;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

import com.mongodb.client.MongoDatabase;

import app.utils.connman.Connection;

/**
 * An archive in the mongodump --archive format to write from one database: the file, the
 * collections (none named means all) and whether it is gzipped. Such an archive can be read back
 * by mongorestore --archive and by the BSON archive import.
 */
public class ArchiveFile {

    private static final int MAGIC = 0x8199e26d;
    private static final byte[] TERMINATOR = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};

    private final File file;
    private final String database;
    private final List<String> collections;
    private final boolean gzip;

    public ArchiveFile(File file, String database, List<String> collections, boolean gzip) {
        this.file = file;
        this.database = database;
        // Copied, so later changes to the caller's list do not change what is written; null
        // becomes an empty list, meaning all collections.
        this.collections = collections == null ? List.of() : List.copyOf(collections);
        this.gzip = gzip;
    }

    public File getFile() {
        return file;
    }

    public String getDatabase() {
        return database;
    }

    /**
     * Writes the archive from the connection; returns the number of documents written.
     */
    public long writeFrom(Connection connection) throws IOException {
        MongoDatabase db = connection.getDatabase(database);
        // The server is asked for collection names only when none were given.
        List<String> names = collections.isEmpty() ? connection.listCollections(database, false, false) : collections;
        long count = 0;
        // Try-with-resources closes out before raw, so a gzip stream writes its trailer before the
        // file is closed.
        try (OutputStream raw = new BufferedOutputStream(Files.newOutputStream(file.toPath()));
             OutputStream out = gzip ? new GZIPOutputStream(raw) : raw) {
            // Written as four little-endian bytes ahead of any document.
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(MAGIC).array());
            write(out, new Document("concurrent_collections", 1).append("version", "0.1")
                    .append("server_version", "").append("tool_version", "workbench"));
            for (String name : names) {
                List<Document> indexes = db.getCollection(name).listIndexes().into(new ArrayList<>());
                Document metadata = new Document("indexes", indexes).append("uuid", "").append("collectionName", name);
                // The metadata goes in as a JSON string, not as a nested document.
                write(out, new Document("db", database).append("collection", name)
                        .append("metadata", metadata.toJson()).append("size", 0L).append("type", "collection"));
            }
            // Ends the prelude and metadata section before any collection data.
            out.write(TERMINATOR);
            for (String name : names) {
                write(out, header(name, false));
                // Reads the collection's documents with no filter and counts each one for the
                // return value.
                for (Document document : db.getCollection(name).find()) {
                    write(out, document);
                    count++;
                }
                out.write(TERMINATOR);
                // EOF true marks this collection as complete, and the terminator after it closes
                // the collection's section.
                write(out, header(name, true));
                out.write(TERMINATOR);
            }
        }
        // Counts data documents only, not prelude, metadata or header documents; for example, two
        // collections of 3 and 5 documents return 8.
        return count;
    }

    private Document header(String collection, boolean eof) {
        return new Document("db", database).append("collection", collection).append("EOF", eof).append("CRC", 0L);
    }

    private static void write(OutputStream out, Document document) throws IOException {
        BasicOutputBuffer buffer = new BasicOutputBuffer();
        // Uses a new buffer per document, and pipe copies its encoded bytes to the stream.
        new DocumentCodec().encode(new BsonBinaryWriter(buffer), document, EncoderContext.builder().build());
        buffer.pipe(out);
    }
}
