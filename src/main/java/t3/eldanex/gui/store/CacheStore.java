/*
 * Tracks the collection tabs and collection history tabs that are open, so a collection rename can
 * update the tabs bound to that collection. Views register and unregister themselves. Both lists
 * are copy-on-write, so iterating never conflicts with a view registering or unregistering at the
 * same time. Matching always uses the connection id plus the database and collection names.
 */
package t3.eldanex.gui.store;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import app.history.CollectionHistoryTab;
import app.utils.connman.Connection;
import t3.eldanex.gui.ResultsPanel;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;

/**
 * The open views that cache data of one collection (collection tabs, collection history tabs).
 * Views register while they live; a rename in the tree moves the collection tabs showing the
 * renamed collection to its new name.
 */
public class CacheStore {

    /**
     * Copy-on-write lists let viewsOf and renameCollectionEntry iterate a snapshot while other
     * code adds or removes views.
     */
    private final List<ResultsPanel> collectionViews = new CopyOnWriteArrayList<>();
    private final List<CollectionHistoryTab> historyViews = new CopyOnWriteArrayList<>();

    public void register(ResultsPanel view) {
        // The contains check keeps a view from being listed twice if it registers more than once.
        if (!collectionViews.contains(view)) {
            collectionViews.add(view);
        }
    }

    public void unregister(ResultsPanel view) {
        collectionViews.remove(view);
    }

    public void register(CollectionHistoryTab view) {
        if (!historyViews.contains(view)) {
            historyViews.add(view);
        }
    }

    public void unregister(CollectionHistoryTab view) {
        historyViews.remove(view);
    }

    /** The live collection tabs showing the collection of this connection. */
    public List<ResultsPanel> viewsOf(Connection connection, String databaseName, String collectionName) {
        List<ResultsPanel> views = new java.util.ArrayList<>();
        for (ResultsPanel view : collectionViews) {
            // Disposed views, views without a connection and a null connection never match;
            // connections are compared by id, not by identity.
            if (!view.isDisposed() && view.getConnection() != null && connection != null
                    && Objects.equals(view.getConnection().getId(), connection.getId())
                    && Objects.equals(view.getDatabaseName(), databaseName)
                    && Objects.equals(view.getCollectionName(), collectionName)) {
                views.add(view);
            }
        }
        return views;
    }

    /**
     * Called after the server renamed the collection and before the tree node takes the new name:
     * every collection tab on the old namespace of this connection switches to the new name.
     */
    public void renameCollectionEntry(Connection connection, ContainerNode database, CollectionTarget collection, String newName) {
        // The old names are read before the loop, since the tree node keeps the old collection
        // name until after this call.
        String databaseName = database.getName();
        String oldName = collection.getName();
        for (ResultsPanel view : collectionViews) {
            if (view.isDisposed() || view.getConnection() == null || connection == null) {
                continue;
            }
            if (Objects.equals(view.getConnection().getId(), connection.getId())
                    && Objects.equals(view.getDatabaseName(), databaseName)
                    && Objects.equals(view.getCollectionName(), oldName)) {
                // Only the matching tabs get the new namespace; history tabs are not changed by a
                // rename.
                view.setNamespace(databaseName, newName);
            }
        }
    }
}
