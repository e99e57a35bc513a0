/*
 * Contract for document sources. cursor and createLimitedCursor default to each other, and so do
 * count and getLength, so an implementation must override at least one method of each pair; open
 * and forEachItem build on them.
 */
package t3.utils.docsource;

import java.util.function.Consumer;

/**
 * A source of documents (a collection, a file, a list) read through cursors.
 */
public interface DataSource {

    /**
     * A new cursor over the documents. Sources implement this or {@link #createLimitedCursor()}; by default it is
     * the limited cursor.
     */
    default DocumentCursor cursor() {
        return createLimitedCursor();
    }

    /**
     * A cursor over the documents a limited read (a preview, a prompt sample) may see; by default all of them.
     */
    default DocumentCursor createLimitedCursor() {
        return cursor();
    }

    /**
     * The number of documents, or a negative value when it is not known. Sources implement this or
     * {@link #getLength()}.
     */
    default long count() {
        // A negative count means unknown; CursorSource, for example, returns -1.
        return getLength();
    }

    /** Releases what the source holds open (cursors, files). */
    void close() throws Exception;

    /** The name of the source shown to users. */
    String getDisplayString();

    /** Prepares the source (for example connects to the database); then runs the callback. */
    default void open(Consumer callback) throws Exception {
        // A null callback is allowed and simply skipped.
        if (callback != null) {
            callback.accept(this);
        }
    }

    /** Hands every document to the callback. */
    default void forEachItem(Consumer callback) {
        // Uses cursor() rather than the limited cursor, so every document is visited; the cursor
        // is not closed here.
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
