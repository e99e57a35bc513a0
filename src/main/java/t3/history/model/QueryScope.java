/*
 * Maps the two scopes an update entry can have one-to-one onto the capture's UpdateType, which
 * HistoryEntryBuilder.scope stores in the request.
 */
package t3.history.model;

import t3.capture.UpdateType;

/**
 * Which documents an update entry of the collection history covers.
 */
public enum QueryScope {
    /** Some documents, given by _id. */
    Some(UpdateType.Some),
    /** The documents matching a query. */
    SomeQuery(UpdateType.SomeQuery);

    /**
     * Fixed per constant, so toUpdateType never returns null.
     */
    private final UpdateType updateType;

    QueryScope(UpdateType updateType) {
        this.updateType = updateType;
    }

    /** The capture's update type for this scope. */
    public UpdateType toUpdateType() {
        return updateType;
    }
}
