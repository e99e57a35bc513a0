package t3.utils.export.reader;

import app.utils.document.DocumentField;

/**
 * Receives the documents a reader produces, one at a time, in file order.
 */
public interface DocumentSink {

    /** Takes one document; may block to pace the reader to its consumer. */
    void write(DocumentField doc) throws InterruptedException;
}
