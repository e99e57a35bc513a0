/*
 * Gathers the documents passed to accept in arrival order and hands out copies of the list. Both
 * methods lock on the collector, so a writer thread and a reader thread never interleave.
 */
package t3.utils.transfer.pipeline.sink;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;

/**
 * Collects the documents of a preview run.
 */
public class SampleCollector implements Consumer<Document> {

    private final List<Document> documents = new ArrayList<>();

    @Override
    public synchronized void accept(Document document) {
        documents.add(document);
    }

    public synchronized List<Document> getDocuments() {
        // Returns a snapshot, so later accepts neither show up in nor disturb a list the caller is
        // iterating.
        return new ArrayList<>(documents);
    }
}
