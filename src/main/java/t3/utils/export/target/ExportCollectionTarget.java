/*
 * A TargetInfo that is also an ExportTarget. Its text form is "database.collection", for example
 * "shop.orders", and string concatenation prints "null" for a part not yet chosen.
 */
package t3.utils.export.target;

import java.util.UUID;

import t3.utils.export.destination.TargetInfo;

/**
 * A collection picked as the target of a copy.
 */
public class ExportCollectionTarget extends TargetInfo implements ExportTarget {

    public ExportCollectionTarget(UUID connectionId, String database, String collection) {
        super(connectionId, database, collection);
    }

    @Override
    public String toString() {
        return getDatabase() + "." + getCollection();
    }
}
