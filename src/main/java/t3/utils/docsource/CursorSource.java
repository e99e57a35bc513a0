/*
 * Adapts a cursor opened elsewhere as a DataSource; each cursor() call builds a new MongoDocCursor
 * around this source.
 */
package t3.utils.docsource;

import com.mongodb.client.MongoCursor;

/**
 * A data source reading the documents of an open MongoDB cursor.
 */
public class CursorSource implements DataSource {

    final MongoCursor cursor;
    private final String displayName;

    public CursorSource(MongoCursor cursor, String displayName) {
        this.cursor = cursor;
        this.displayName = displayName;
    }

    @Override
    public DocumentCursor cursor() {
        return new MongoDocCursor(this);
    }

    /** The count of a cursor is not known in advance. */
    @Override
    public long count() {
        return -1;
    }

    @Override
    public void close() {
        // The source takes charge of the wrapped cursor from construction on, and closing the
        // source ends it.
        cursor.close();
    }

    @Override
    public String getDisplayString() {
        return displayName;
    }
}
