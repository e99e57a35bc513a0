package t3.utils.docsource;

import java.util.function.Consumer;

/**
 * A source of documents (a collection, a file, a list) read through cursors.
 */
public interface DataSource {

    /** A new cursor over the documents. */
    DocumentCursor cursor();

    /** The number of documents, or a negative value when it is not known. */
    long count();

    /** Releases what the source holds open (cursors, files). */
    void close() throws Exception;

    /** The name of the source shown to users. */
    String getDisplayString();

    /** Prepares the source (for example connects to the database); then runs the callback. */
    default void open(Consumer callback) throws Exception {
        if (callback != null) {
            callback.accept(this);
        }
    }

    /** Hands every document to the callback. */
    default void forEachItem(Consumer callback) {
        DocumentCursor cursor = cursor();
        while (cursor.hasNext()) {
            callback.accept(cursor.next());
        }
    }

    /** Same as {@link #count()}. */
    default long getLength() {
        return count();
    }
}
