/*
 * Turns each chosen document read before an update into a replace step.
 */
package t3.capture.conversion.converters;

import org.bson.Document;

import t3.capture.CaptureRequest;

/**
 * Steps for an update of chosen documents: each is put back whole on restore.
 */
public class SomeUpdateConverter extends StepConverter {

    public SomeUpdateConverter(CaptureRequest request) {
        super(request);
    }

    @Override
    protected Document toStep(Document document) {
        // Same kind as SomeQueryConverter: the whole saved document replaces the current one.
        return documentStep(document, REPLACE);
    }
}
