/*
 * Builds an undo step for a field value change by saving the projected paths' old values.
 */
package t3.capture.conversion.converters;

import org.bson.Document;

import t3.capture.CaptureRequest;

/**
 * Steps for a field's value change: the field's old value is set again on restore (the whole document when the request names no field).
 */
public class FieldUpdateConverter extends StepConverter {

    public FieldUpdateConverter(CaptureRequest request) {
        super(request);
    }

    @Override
    protected Document toStep(Document document) {
        // A projected path the document lacked is listed as missing, so restore removes a field
        // the update created.
        return fieldsOrDocument(document, projectedPaths());
    }
}
