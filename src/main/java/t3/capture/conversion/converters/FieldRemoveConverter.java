/*
 * Builds an undo step for a removed field by saving the projected paths' values.
 */
package t3.capture.conversion.converters;

import org.bson.Document;

import t3.capture.CaptureRequest;

/**
 * Steps for a removed field: the field and its value come back on restore (the whole document when the request names no field).
 */
public class FieldRemoveConverter extends StepConverter {

    public FieldRemoveConverter(CaptureRequest request) {
        super(request);
    }

    @Override
    protected Document toStep(Document document) {
        // The document read before the removal holds the values, so fieldsStep copies each
        // projected path it finds.
        return fieldsOrDocument(document, projectedPaths());
    }
}
