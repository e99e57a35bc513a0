/*
 * Holds, as immutable values, the connection id, database, collection, filter, target file and
 * format of one collection's export. It only stores what it is given and checks none of it.
 */
package t3.utils.export;

import java.util.UUID;

/**
 * What to export from one collection: the documents matching a filter, written to a file as
 * JSON or CSV.
 */
public class ExportDocument {

    private final UUID connectionId;
    private final String database;
    private final String collection;
    private final String filter;
    private final String file;
    /**
     * Kept as given; the constructor does not check it against the two formats.
     */
    private final String format;

    /**
     * @param format "JSON" or "CSV"
     */
    public ExportDocument(UUID connectionId, String database, String collection, String filter, String file, String format) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
        this.filter = filter;
        this.file = file;
        this.format = format;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public String getFilter() {
        return filter;
    }

    public String getFile() {
        return file;
    }

    public String getFormat() {
        return format;
    }
}
