/*
 * A value object naming where a query runs: a connection id, a database and a collection, each
 * possibly null. Equality and hash use all three fields, so targets can be compared or used as map
 * keys. getCopyMode lets the target selector choose between selecting a first target and changing
 * one, and toString gives the path shown for the target.
 */
package t3.eldanex.gui.query;

import java.util.Objects;
import java.util.UUID;

import app.eldanex.gui.CopyMenuHelper;

/**
 * The connection, database and collection a saved query or script runs against. Any part may be
 * null; a target without a connection id means "no target".
 */
public class QueryTarget {

    private final UUID connectionId;
    private final String databaseName;
    private final String collectionName;

    /**
     * The empty target: every part null.
     */
    public QueryTarget() {
        this(null, null, null);
    }

    public QueryTarget(UUID connectionId, String databaseName, String collectionName) {
        this.connectionId = connectionId;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /** How the target selector offers the choice: select a first target, or change the current one. */
    public CopyMenuHelper getCopyMode() {
        // Only the connection id decides; a target with a database but no connection still gives
        // SELECT_TARGET.
        return connectionId == null ? CopyMenuHelper.SELECT_TARGET : CopyMenuHelper.CHANGE_TARGET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QueryTarget that)) {
            return false;
        }
        // Objects.equals treats two nulls as equal, so two empty targets are equal.
        return Objects.equals(connectionId, that.connectionId) && Objects.equals(databaseName, that.databaseName)
                && Objects.equals(collectionName, that.collectionName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionId, databaseName, collectionName);
    }

    @Override
    public String toString() {
        // Builds "id > database > collection". For example, a target with database "shop" and
        // collection "orders" gives "<id> > shop > orders", and a target with no connection gives
        // " > shop".
        StringBuilder sb = new StringBuilder(connectionId == null ? "" : connectionId.toString());
        if (databaseName != null) {
            sb.append(" > ").append(databaseName);
            // A collection is shown only under a database; with a null database the collection is
            // left out even if it is set.
            if (collectionName != null) {
                sb.append(" > ").append(collectionName);
            }
        }
        return sb.toString();
    }
}
