/*
 * Turns each document a query-based update matched into a replace step.
 */
package t3.capture.conversion.converters;

import org.bson.Document;

import t3.capture.CaptureRequest;

/**
 * Steps for an update of the documents a query matched: each is put back whole on restore.
 */
public class SomeQueryConverter extends StepConverter {

    public SomeQueryConverter(CaptureRequest request) {
        super(request);
    }

    @Override
    protected Document toStep(Document document) {
        // REPLACE puts the whole saved document back, whatever fields the update changed.
        return documentStep(document, REPLACE);
    }
}
