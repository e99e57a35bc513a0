/*
 * Builds an undo step for a field rename from the projected old and new paths.
 */
package t3.capture.conversion.converters;

import org.bson.Document;

import t3.capture.CaptureRequest;

/**
 * Steps for a renamed field: the old name gets its value back and the new name is removed on restore; the request names both paths (the whole document when it names none).
 */
public class FieldRenameConverter extends StepConverter {

    public FieldRenameConverter(CaptureRequest request) {
        super(request);
    }

    @Override
    protected Document toStep(Document document) {
        // The new path is missing from the document read before the rename, so fieldsStep lists it
        // in fields but not in before, marking it for removal.
        return fieldsOrDocument(document, projectedPaths());
    }
}
