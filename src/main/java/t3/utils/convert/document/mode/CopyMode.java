package t3.utils.convert.document.mode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Collects the documents converted for a preview and gives them as indented JSON.
 */
public class CopyMode implements Consumer<Document> {

    private static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder()
            .outputMode(JsonMode.RELAXED).indent(true).build();

    private final List<Document> documents = new ArrayList<>();

    @Override
    public synchronized void accept(Document document) {
        documents.add(document);
    }

    public synchronized List<Document> getDocuments() {
        return new ArrayList<>(documents);
    }

    public synchronized String toJson() {
        StringBuilder text = new StringBuilder();
        documents.forEach(document -> text.append(document.toJson(SETTINGS)).append('\n'));
        return text.toString();
    }
}
