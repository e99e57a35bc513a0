package t3.eldanex.mongodb.querybuilder;

import java.util.Map;

/**
 * Callback function interface for the query builder.
 */
public interface QueryBuilderCallbacks {


    /**
     * Resets the builder container layouts.
     */
    void reset();

    /**
     * Updates the builder's state.
     */
    default void refresh() {
    }

    /**
     * Applies changes made to the layout.
     */
    void applyChanges();

    /**
     * Fires a changed event.
     */
    void notifyChanged();

    /**
     * Triggers to update the layout of the parent component.
     */
    void updateLayout();


    /**
     * Enables or disables event tracking.
     *
     * @param flag <code>true</code> if event tracking should be enabled
     */
    void setTracking(boolean flag);

    /**
     * Returns the event tracking state.
     *
     * @return <code>true</code> if event tracking is enabled
     */
    boolean isTracking();


    /**
     * Returns all visible field names of the associated collection.
     *
     * @return an array of field names
     */
    String[] getFieldNames();

    /**
     * Returns an array with possible operator names.
     *
     * @return an array of operator identifier
     */
    String[] getOperatorNames();


    /**
     * Returns a map containing all valid values for field names.
     *
     * @return a map instance
     */
    Map getValueMap();


    /**
     * Returns the maximum of query builder items.
     *
     * @return the maximum of items
     */
    default int getMaxItems() {
        // QueryBuilderCallbacksImpl overrides this with the owning panel's maxItems.
        return 0;
    }
}
