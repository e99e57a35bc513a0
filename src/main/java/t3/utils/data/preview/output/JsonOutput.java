/*
 * Collects the documents handed to it, possibly from a worker thread, and renders them on demand;
 * all three methods share the list under the instance lock.
 */
package t3.utils.data.preview.output;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Collects the documents of an output preview and gives them as indented JSON text.
 */
public class JsonOutput implements Consumer<Document> {

    /**
     * Relaxed mode writes numbers and dates as plain JSON rather than typed wrappers, and indent
     * puts each field on its own line.
     */
    private static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder()
            .outputMode(JsonMode.RELAXED).indent(true).build();

    private final List<Document> documents = new ArrayList<>();

    @Override
    public synchronized void accept(Document document) {
        documents.add(document);
    }

    public synchronized List<Document> getDocuments() {
        // Returns a copy, so callers can iterate over it while more documents arrive.
        return new ArrayList<>(documents);
    }

    public synchronized String getText() {
        StringBuilder text = new StringBuilder();
        for (Document document : documents) {
            text.append(document.toJson(SETTINGS)).append('\n');
        }
        return text.toString();
    }
}
