/*
 * Each kind of change has its own callback, and all of them receive a ModelEvent.
 */
package t3.utils.model;

/**
 * Told when elements of a model are created, updated or deleted.
 */
public interface ModelListener {

    void onCreated(ModelEvent event);

    void onUpdated(ModelEvent event);

    void onDeleted(ModelEvent event);
}
