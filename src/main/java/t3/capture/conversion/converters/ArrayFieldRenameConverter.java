/*
 * Builds an undo step for a rename inside array elements that saves each affected array whole.
 */
package t3.capture.conversion.converters;

import org.bson.Document;

import t3.capture.CaptureRequest;

/**
 * Steps for a field renamed inside array elements: the whole array is put back on restore (the whole document when the request names no field).
 */
public class ArrayFieldRenameConverter extends StepConverter {

    public ArrayFieldRenameConverter(CaptureRequest request) {
        super(request);
    }

    @Override
    protected Document toStep(Document document) {
        // Only trailing indexes are dropped: "items.2" gives "items", but "items.2.name" is kept
        // as is because its last part is not an index.
        java.util.Set<String> arrays = new java.util.LinkedHashSet<>();
        for (String path : projectedPaths()) {
            arrays.add(arrayPath(path));
        }
        return fieldsOrDocument(document, arrays);
    }
}
