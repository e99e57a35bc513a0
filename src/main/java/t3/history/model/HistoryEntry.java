/*
 * Immutable pair of a capture request and the update document, which History reads when capturing
 * and recording.
 */
package t3.history.model;

import org.bson.Document;

import t3.capture.CaptureRequest;

/**
 * A change to record in the collection history: the capture request describing the documents
 * changed, and the update applied to them.
 */
public final class HistoryEntry {

    private final CaptureRequest request;
    private final Document update;

    /**
     * Package-private, so entries are created through HistoryEntryBuilder.
     */
    HistoryEntry(CaptureRequest request, Document update) {
        this.request = request;
        this.update = update;
    }

    public CaptureRequest getRequest() {
        return request;
    }

    public Document getUpdate() {
        return update;
    }
}
