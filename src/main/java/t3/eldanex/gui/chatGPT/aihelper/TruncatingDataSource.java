/*
 * Wraps a DataSource and passes through iteration, length, close and display string unchanged.
 * Only createLimitedCursor differs: it wraps the delegate's limited cursor with the limit. The
 * static truncate helper trims array nodes of a FieldNode tree in place.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.List;
import java.util.function.Consumer;

import t3.utils.docsource.DataSource;
import t3.utils.docsource.DocumentCursor;
import app.utils.document.ArrayField;
import app.utils.document.FieldNode;

/**
 * DataSource decorator whose limited cursors are capped at a given number of items.
 */
final class TruncatingDataSource implements DataSource {

    /**
     * Common limit value of 10 that callers can pass as limit.
     */
    static final int MAX_ITEMS = 10;

    private final DataSource delegate;
    private final int limit;

    TruncatingDataSource(DataSource delegate, int limit) {
        this.delegate = delegate;
        this.limit = limit;
    }

    @Override public void forEachItem(Consumer callback) { delegate.forEachItem(callback); }
    @Override public long getLength() { return delegate.getLength(); }
    @Override public void close() throws Exception { delegate.close(); }
    @Override public String getDisplayString() { return delegate.getDisplayString(); }

    @Override
    public DocumentCursor createLimitedCursor() {
        // The delegate's limited cursor is handed to CollectionInfo together with this source's
        // limit.
        return new CollectionInfo(delegate.createLimitedCursor(), limit);
    }

    /**
     * Trims array nodes to at most {@code limit} elements and recurses into the children
     * of repeating nodes.
     */
    static void truncate(FieldNode node, int limit) {
        // The node's own array is trimmed before its children are visited.
        truncateList(node, limit);
        truncateChildren(node, limit);
    }

    private static void truncateList(FieldNode node, int limit) {
        if (!(node instanceof ArrayField afn)) return;
        List<FieldNode> list = afn.getChildList();
        if (list.size() > limit) {
            // Clears the tail of the list returned by getChildList. For example, 15 elements with
            // limit 10 lose indices 10 to 14, while 10 or fewer are left as they are.
            list.subList(limit, list.size()).clear();
        }
    }

    private static void truncateChildren(FieldNode node, int limit) {
        // Only repeating nodes are descended into. Children of other nodes are not truncated.
        if (!node.isRepeating()) return;
        for (FieldNode child : (List<FieldNode>) node.getChildren()) {
            truncate(child, limit);
        }
    }
}
