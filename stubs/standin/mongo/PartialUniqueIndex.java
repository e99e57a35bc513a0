/*
 * A unique index enforced only over documents that match its filter: each check, add, remove and
 * update first asks covers, so documents outside the filter never reach the unique index.
 */
package standin.mongo;

import java.util.List;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.DefaultQueryMatcher;
import de.bwaldvogel.mongo.backend.IndexKey;
import de.bwaldvogel.mongo.backend.memory.index.MemoryUniqueIndex;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.KeyConstraintError;

/**
 * Part of the MongoDB stand-in: a unique index with a partialFilterExpression, as the server builds it: only
 * the documents that match the filter are in the index, so only they must have distinct keys. The index
 * never answers queries (a query may want documents outside the filter).
 */
final class PartialUniqueIndex extends MemoryUniqueIndex {

    private final Document filter;
    private final DefaultQueryMatcher matcher = new DefaultQueryMatcher();

    PartialUniqueIndex(String name, List<IndexKey> keys, boolean sparse, Document filter) {
        super(name, keys, sparse);
        this.filter = filter;
    }

    private boolean covers(Document document) {
        return document != null && matcher.matches(document, filter);
    }

    @Override
    public synchronized void checkAdd(Document document, MongoCollection<Integer> collection) {
        if (covers(document)) {
            super.checkAdd(document, collection);
        }
    }

    @Override
    public synchronized void add(Document document, Integer position, MongoCollection<Integer> collection) {
        if (covers(document)) {
            super.add(document, position, collection);
        }
    }

    @Override
    public synchronized Integer remove(Document document) {
        return covers(document) ? super.remove(document) : null;
    }

    @Override
    public synchronized void checkUpdate(Document oldDocument, Document newDocument, MongoCollection<Integer> collection) {
        if (!covers(newDocument)) {
            return;
        }
        if (covers(oldDocument)) {
            super.checkUpdate(oldDocument, newDocument, collection);
        } else {
            super.checkAdd(newDocument, collection);
        }
    }

    @Override
    public void updateInPlace(Document oldDocument, Document newDocument, Integer position, MongoCollection<Integer> collection)
            throws KeyConstraintError {
        boolean before = covers(oldDocument);
        boolean after = covers(newDocument);
        if (before && after) {
            super.updateInPlace(oldDocument, newDocument, position, collection);
        } else if (before) {
            super.remove(oldDocument);
        } else if (after) {
            super.add(newDocument, position, collection);
        }
    }

    @Override
    public synchronized boolean canHandle(Document query) {
        // Always declines to answer queries, whereas the server can use a partial index for a
        // query whose predicate implies the filter expression.
        return false;
    }

    @Override
    public Document toIndexDescription() {
        Document description = super.toIndexDescription();
        description.put("partialFilterExpression", filter);
        return description;
    }
}
