/*
 * Keeps a duplicate-free list of ConnectionTreeListener instances and forwards rename and
 * document-change events to each of them in registration order.
 */
package t3.eldanex.gui.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.utils.connman.Connection;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.ContainerNode;

/**
 * The open tabs of a window that follow changes made through the connection tree; the tree's
 * rename and document operations tell them through this registry.
 */
public class TabListenerRegistry {

    /**
     * Copy-on-write, so a listener can register or unregister while an event is being delivered
     * without a ConcurrentModificationException; a running delivery sees the list as it was when
     * it started.
     */
    private final List<ConnectionTreeListener> listeners = new CopyOnWriteArrayList<>();

    public void register(ConnectionTreeListener listener) {
        // contains uses equals, so a listener registered twice is still called only once per
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(ConnectionTreeListener listener) {
        listeners.remove(listener);
    }

    /** Tells every tab that a collection was renamed to collName. */
    public void fireCollectionRenamed(Connection connection, ContainerNode database, CollectionNode collection, String collName) {
        // A listener that throws stops delivery to the listeners after it.
        listeners.forEach(listener -> listener.refreshOnCollectionUpdate(connection, database, collection, collName));
    }

    /** Tells every tab that documents of the collection (all of the database when null) changed. */
    public void fireDocumentsChanged(Connection connection, String database, String collection) {
        listeners.forEach(listener -> listener.onDocumentChanged(connection, database, collection));
    }
}
