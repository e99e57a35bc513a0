/*
 * Imports the JSON documents of one ImportSource into the configured collection. run may first
 * read the whole source just to count its documents. It then opens the target and reads the source
 * again, masking each document and adding it to the inserter. Progress is reported every 1000
 * documents, and the inserter is flushed at the end. toMap and fromMap save and restore the
 * operation as a map built on the config's own map.
 */
package t3.utils.export.operations;

import java.io.IOException;
import java.util.Map;

import org.bson.Document;

import t3.utils.export.DocumentInserter;
import t3.utils.export.ImportSource;
import t3.utils.export.JsonDocumentStream;

/**
 * Imports the JSON documents of one source (file or clipboard text) into a collection. With
 * validation on, a file is read through once before anything is written, so an invalid document
 * stops the import before it changed the collection.
 */
public class JsonImportOperation extends ImportOperation {

    private final boolean validate;
    private final ImportSource source;

    public JsonImportOperation(boolean validate, ImportConfig config, ImportSource source) {
        super(config);
        this.validate = validate;
        this.source = source;
    }

    public ImportSource getSource() {
        return source;
    }

    public boolean isValidate() {
        return validate;
    }

    @Override
    public String getLabel() {
        return source + " to " + getConfig();
    }

    @Override
    public long run(Context context) throws Exception {
        // Clipboard sources skip this pass. For other sources, any exception from this pass ends
        // run before openTarget is called, so nothing is prepared or written.
        if (validate && !(source instanceof t3.utils.export.ClipboardSource)) {
            long count = 0;
            try (JsonDocumentStream documents = new JsonDocumentStream(source.openReader(), source.toString())) {
                while (documents.next() != null) {
                    count++;
                    if (context.isCancelled()) {
                        // Cancelling during validation returns 0 without ever opening the target.
                        return 0;
                    }
                }
            }
            context.progress(source + ": " + count + " valid documents", 0);
        }
        // The source is opened a second time for writing, so validation costs one full extra read.
        DocumentInserter inserter = openTarget(context);
        try (JsonDocumentStream documents = new JsonDocumentStream(source.openReader(), source.toString())) {
            Document document;
            long read = 0;
            while ((document = documents.next()) != null) {
                if (context.isCancelled()) {
                    // Cancelling here stops reading but still reaches the flush below, so
                    // documents added so far are written and counted.
                    break;
                }
                inserter.add(mask(document));
                // Progress is reported at 1000, 2000 and so on, never for a final partial batch:
                // with 2500 documents the last report says 2000.
                if (++read % 1000 == 0) {
                    context.progress("Importing " + getLabel(), read);
                }
            }
        } catch (IOException e) {
            // What was read before the broken document is still written.
            inserter.flush();
            throw e;
        }
        inserter.flush();
        // The count returned is what the inserter reports as written, not the local read counter.
        return inserter.getWritten();
    }

    @Override
    public Map toMap() {
        Map map = getConfig().toMap();
        // kind is added beside the config's own keys so a stored map can be told apart as a JSON
        // operation.
        map.put("kind", "json");
        map.put("validate", validate);
        map.put("source", source.toMap());
        return map;
    }

    public static JsonImportOperation fromMap(Map map) {
        // validate is true only when the map holds Boolean TRUE, so a missing key restores as
        // false.
        return new JsonImportOperation(Boolean.TRUE.equals(map.get("validate")), ImportConfig.fromMap(map),
                ImportSource.fromMap((Map) map.get("source")));
    }
}
