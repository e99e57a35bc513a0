/*
 * Records the index description in a per-thread slot while addIndex runs, so a unique index with a
 * partialFilterExpression is built as PartialUniqueIndex.
 */
package standin.mongo;

import java.util.List;

import de.bwaldvogel.mongo.backend.CursorRegistry;
import de.bwaldvogel.mongo.backend.Index;
import de.bwaldvogel.mongo.backend.IndexKey;
import de.bwaldvogel.mongo.backend.memory.MemoryDatabase;
import de.bwaldvogel.mongo.bson.Document;

/**
 * Part of the MongoDB stand-in: an in-memory database whose unique indexes honour a partialFilterExpression
 * (see {@link PartialUniqueIndex}).
 */
final class StandInDatabase extends MemoryDatabase {

    /** The description of the index being added, read when the index is built. */
    private final ThreadLocal<Document> adding = new ThreadLocal<>();

    StandInDatabase(String name, CursorRegistry cursorRegistry) {
        super(name, cursorRegistry);
    }

    @Override
    protected void addIndex(Document description) {
        adding.set(description);
        try {
            super.addIndex(description);
        } finally {
            adding.remove();
        }
    }

    @Override
    protected Index<Integer> openOrCreateUniqueIndex(String collectionName, String indexName, List<IndexKey> keys, boolean sparse) {
        Document description = adding.get();
        if (description != null && description.get("partialFilterExpression") instanceof Document filter) {
            return new PartialUniqueIndex(indexName, keys, sparse, filter);
        }
        return super.openOrCreateUniqueIndex(collectionName, indexName, keys, sparse);
    }
}
