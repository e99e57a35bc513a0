/*
 * Feeds a preview runner up to max documents parsed from the JSON of an import source. It stops
 * early on cancellation or at the end of input, and the stream is closed however the loop ends.
 */
package t3.utils.data.preview.input;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bson.Document;

import t3.utils.data.preview.runner.PreviewRunner;
import t3.utils.export.ImportSource;
import t3.utils.export.JsonDocumentStream;

/**
 * Reads the first documents of a JSON import source for its output preview.
 */
public class DocumentSampleReader implements PreviewRunner.SampleSource {

    private final ImportSource source;
    private final int max;

    public DocumentSampleReader(ImportSource source, int max) {
        this.source = source;
        this.max = max;
    }

    @Override
    public void read(Consumer<Document> sink, BooleanSupplier cancelled) throws Exception {
        try (JsonDocumentStream documents = new JsonDocumentStream(source.openReader(), source.toString())) {
            Document document;
            int count = 0;
            // The conditions are checked left to right, so no further document is parsed once max
            // is reached or a cancel is seen; with max 0 or less nothing is read.
            while (count < max && !cancelled.getAsBoolean() && (document = documents.next()) != null) {
                sink.accept(document);
                count++;
            }
        }
    }
}
