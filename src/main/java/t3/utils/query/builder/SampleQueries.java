/*
 * Static factory only: it returns a new MongoColl for the given database and collection, with null
 * as the third constructor argument.
 */
package t3.utils.query.builder;

import t3.utils.database.collection.MongoColl;

/**
 * Reads that sample a collection, e.g. for the output preview of an import.
 */
public final class SampleQueries {

    private SampleQueries() {
    }

    /** All documents of the collection, in natural order; narrow it with limit. */
    public static MongoColl forCollection(String database, String collection) {
        return new MongoColl(database, collection, null);
    }
}
