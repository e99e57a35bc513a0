/*
 * Callback of a NavigableModel. Only selection changes must be handled, because an item change
 * falls through to onRefresh, which does nothing by default.
 */
package schema.explorer.view;

/**
 * Told when a {@link NavigableModel}'s selection or items change.
 */
interface ModelListener {

    /** Another item was selected. */
    void onSelectionChanged();

    /** The items were replaced; by default the listener refreshes. */
    default void onItemsChanged() {
        onRefresh();
    }

    /** Shows the model's current state again. */
    default void onRefresh() {
    }
}
