/*
 * Builds a preview run whose reader streams documents from the source's collection into the sink
 * the base runner supplies, together with the given masking result; setListener then registers the
 * callback for the end of the run.
 */
package t3.utils.transfer.pipeline.runner;

import org.bson.Document;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingResult;
import t3.utils.database.collection.MongoColl;
import t3.utils.docsource.MongoSource;

/**
 * Runs the output preview of a collection import: reads the sampled documents of the source
 * collection, masks them and hands them to the preview's collector.
 */
public class PreviewRunner extends t3.utils.data.preview.runner.PreviewRunner {

    public PreviewRunner(MongoSource source, MaskingResult result) {
        super((sink, cancelled) -> {
            MongoColl collection = source.collection;
            try {
                // Checks for cancellation before each document, so a cancelled run stops after at
                // most the document in flight.
                while (!cancelled.getAsBoolean() && collection.hasNext()) {
                    sink.accept((Document) collection.next());
                }
            } finally {
                // Closes the cursor whether the loop runs out, is cancelled or throws.
                collection.close();
            }
        }, result);
    }

    public void setListener(PreviewListener listener) {
        setCallback(listener);
    }
}
