/*
 * Iterable view over a ConnectionString's query part; each iterator() call starts a fresh
 * QueryParamIterator over the same string.
 */
package t3.utils.connman.mongodb;

import java.util.Iterator;

class QueryParamIterable implements Iterable {

    final ConnectionString connString;

    QueryParamIterable(ConnectionString connString) {
        this.connString = connString;
    }

    @Override
    public Iterator iterator() {
        return new QueryParamIterator(this);
    }
}
