/*
 * Turns each deleted document into an insert step holding the document itself.
 */
package t3.capture.conversion.converters;

import org.bson.Document;

import t3.capture.CaptureRequest;

/**
 * Steps for deleted documents: each is inserted again on restore.
 */
public class DeleteConverter extends StepConverter {

    public DeleteConverter(CaptureRequest request) {
        super(request);
    }

    @Override
    protected Document toStep(Document document) {
        // Kind INSERT, since the document no longer exists to be replaced.
        return documentStep(document, INSERT);
    }
}
