/*
 * Runs one $sample aggregation per call on a new daemon thread. Each returned document is
 * converted with CommandBuilder.fromDocument, and the list is passed to
 * SampleFetcher.sampleDocument to build the result handed to the callback.
 */
package t3.utils.mongo.sampling;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;
import t3.utils.sampling.SampleFetcher;

/**
 * Reads a random sample of a collection's documents ($sample) off the UI thread and gives the
 * callback one document whose fields are those found in the sample (for field proposals in the
 * visual query builder), or the error.
 */
public class SampleFetcherImpl implements SampleFetcher {

    @Override
    public void sample(Connection connection, String database, String collection, int size,
            BiConsumer<DocumentField, Throwable> callback) {
        Thread worker = new Thread(() -> {
            try {
                List<DocumentField> documents = new ArrayList<>();
                for (Document document : connection.getDatabase(database).getCollection(collection)
                        .aggregate(List.of(new Document("$sample", new Document("size", size))))) {
                    documents.add(CommandBuilder.fromDocument(document));
                }
                // The callback runs on the worker thread, so any SWT work in it must be moved to
                // the display thread.
                callback.accept(SampleFetcher.sampleDocument(documents, false, size), null);
            } catch (RuntimeException e) {
                Logger.debug(e, "Sampling {}.{} failed", database, collection);
                // Runtime failures are logged at debug level only and passed on as (null, error).
                callback.accept(null, e);
            }
        }, "Sample " + collection);
        // A daemon thread does not keep the JVM running if the program exits during sampling.
        worker.setDaemon(true);
        worker.start();
    }
}
