/*
 * Wraps a cursor so it stops after limit documents, and cuts each returned document's arrays to
 * the same limit through TruncatingDataSource.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import app.utils.document.DocumentField;
import t3.utils.docsource.DocumentCursor;

/**
 * A cursor that reads at most the given number of documents from another cursor, with each document's arrays cut
 * to that many elements, so a sample stays small.
 */
final class CollectionInfo implements DocumentCursor {
    private final DocumentCursor delegate;
    private final int limit;
    private long read;

    CollectionInfo(DocumentCursor delegate, int limit) {
        this.delegate = delegate;
        this.limit = limit;
    }

    @Override
    public boolean hasNext() {
        // The count is checked first, so once limit documents have been read the delegate is not
        // asked again.
        return read < limit && delegate.hasNext();
    }

    @Override
    public DocumentField next() {
        DocumentField document = delegate.next();
        // A null document still counts as read and uses up one of the limit's slots.
        read++;
        if (document != null) {
            TruncatingDataSource.truncate(document, limit);
        }
        return document;
    }

    @Override
    public long getReadCount() {
        return read;
    }
}
