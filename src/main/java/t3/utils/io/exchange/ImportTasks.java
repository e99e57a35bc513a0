/*
 * Builds an exchange task that imports JSON text from the clipboard into a MongoDB collection. The
 * anonymous DataSource parses the clipboard text only when its cursor is asked for. It does this
 * with parse, which takes either a JSON array or top-level documents split apart by
 * splitDocuments. CollectionTarget receives each parsed document from the task. It first prepares
 * the collection in open as the insertion mode requires, then inserts, replaces or skips each
 * document.
 */
package t3.utils.io.exchange;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import app.utils.docsview.DocumentOperations;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import t3.utils.docsource.DataSource;
import t3.utils.docsource.DocumentCursor;
import t3.utils.docsource.ListSource;
import t3.utils.export.ClipboardContent;
import t3.utils.export.InsertionMode;
import t3.utils.io.exchange.target.ExportTarget;
import t3.utils.io.exchange.task.ExchangeTask;
import t3.utils.io.json.reader.DocumentJsonParser;
import t3.utils.parsing.JsonParseException2;

/**
 * Creates import tasks.
 */
public final class ImportTasks {

    private ImportTasks() {
    }

    /**
     * Imports the JSON documents on the clipboard (an array, or documents one after the other)
     * into a collection; clashing _ids are handled as the insertion mode says.
     *
     * @throws IllegalArgumentException when the text holds no valid JSON documents
     */
    public static ExchangeTask fromClipboard(ClipboardContent content, Connection connection, String database,
                                             String collection, InsertionMode mode) {
        MongoCollection<Document> target = connection.getDatabase(database).getCollection(collection);
        // The text is read when the task runs, so invalid JSON is reported as the task's error.
        DataSource source = new DataSource() {
            @Override
            public DocumentCursor cursor() {
                // Each call reads the clipboard text again at that moment and parses it into a
                // list.
                return new ListSource(parse(content.getText()), "Clipboard").cursor();
            }

            @Override
            public long count() {
                // A negative count marks the total as unknown in progress reports.
                return -1;
            }

            @Override
            public void close() {
            }

            @Override
            public String getDisplayString() {
                return "Clipboard";
            }
        };
        return new ExchangeTask("Import Documents", source, new CollectionTarget(target, mode));
    }

    /** Reads a JSON array, or top-level documents one after the other. */
    static List<DocumentField> parse(String text) {
        DocumentJsonParser parser = new DocumentJsonParser();
        try {
            if (parser.isArray(text)) {
                List<DocumentField> documents = new ArrayList<>();
                for (DocumentField document : parser.parseArray(text, false)) {
                    // parseArray yields null for elements that are not documents, and those are
                    // dropped.
                    if (document != null) {
                        documents.add(document);
                    }
                }
                return documents;
            }
            List<DocumentField> documents = new ArrayList<>();
            for (String part : splitDocuments(text)) {
                documents.add(parser.parseDocument(part, false));
            }
            return documents;
        } catch (JsonParseException2 e) {
            throw new IllegalArgumentException("Clipboard doesn't contain valid JSON: " + e.getMessage() + " at line "
                    + e.getLine() + ", col " + e.getColumn(), e);
        }
    }

    /** Splits text into its top-level {...} parts, ignoring braces inside strings. */
    static List<String> splitDocuments(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = -1;
        char quote = 0;
        // Example: {"a":1} {"b":"}"} gives the two parts {"a":1} and {"b":"}"}, because the brace
        // inside the string is not counted.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                // A backslash skips the next character, so an escaped quote doesn't end the
                // string.
                if (c == '\\') {
                    i++;
                } else if (c == quote) {
                    quote = 0;
                }
                continue;
            }
            // Single and double quotes both open a string, which ends only at the same quote
            // character.
            if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{') {
                // Only the outermost opening brace marks where a part starts.
                if (depth++ == 0) {
                    start = i;
                }
            } else if (c == '}' && depth > 0 && --depth == 0) {
                parts.add(text.substring(start, i + 1));
            }
        }
        // With no complete part or with unbalanced braces, e.g. {a:1 leaving depth 1, the whole
        // text is returned as one part so the parser reports the error.
        if (parts.isEmpty() || depth != 0) {
            parts.clear();
            parts.add(text);
        }
        return parts;
    }

    /** Stores imported documents in a collection. */
    private static final class CollectionTarget extends ExportTarget {
        private final MongoCollection<Document> collection;
        private final InsertionMode mode;

        CollectionTarget(MongoCollection<Document> collection, InsertionMode mode) {
            this.collection = collection;
            this.mode = mode;
        }

        @Override
        public void open() {
            // Dropping or clearing happens once, before any write; ExchangeTask opens the target
            // only after getting the source cursor.
            if (mode == InsertionMode.DROP_EXISTING_COLLECTION) {
                collection.drop();
            } else if (mode == InsertionMode.CLEAR_EXISTING_COLLECTION) {
                collection.deleteMany(new Document());
            }
        }

        @Override
        public void write(DocumentField field) {
            Document document = DocumentOperations.toDocument(field);
            if (mode == InsertionMode.ALWAYS_INSERT_WITH_NEW_ID) {
                // Any _id from the input is replaced by a fresh ObjectId.
                document.put("_id", new ObjectId());
            }
            if (mode == InsertionMode.OVERWRITE_EXISTING && document.containsKey("_id")) {
                // Replaces the document with the same _id, or inserts it if none exists; documents
                // without an _id fall through to a plain insert.
                collection.replaceOne(Filters.eq("_id", document.get("_id")), document, new ReplaceOptions().upsert(true));
                return;
            }
            try {
                collection.insertOne(document);
            } catch (MongoWriteException e) {
                if (e.getError().getCategory() != ErrorCategory.DUPLICATE_KEY) {
                    // Write errors other than duplicate keys propagate.
                    throw e;
                }
                if (mode == InsertionMode.SKIP) {
                    return;
                }
                if (mode == InsertionMode.INSERT_WITH_NEW_ID_ON_CLASH) {
                    document.put("_id", new ObjectId());
                    // The retry with a fresh _id is not caught, so a second failure propagates.
                    collection.insertOne(document);
                    return;
                }
                // Any other mode fails on a duplicate key.
                throw e;
            }
        }

        @Override
        public void close() {
        }
    }
}
