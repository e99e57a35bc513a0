/*
 * Maps each CollectionType constant's ordinal to a fixed case number, 1 to 5, in the order
 * COLLECTION, CLUSTERED_COLLECTION, OTHER, TIMESERIES, VIEW, so a switch can branch on the int.
 */
package mcp.tools;

import t3.utils.connman.mongodb.CollectionType;

/**
 * Ordinal lookup table for switches over {@link CollectionType}.
 */
class CollectionTypeSwitchMap {
    static final int[] $SwitchMap$t3$utils$connman$mongodb$CollectionType = new int[CollectionType.values().length];

    static {
        // Each assignment has its own try, so a constant missing at run time raises
        // NoSuchFieldError for that slot only; that slot keeps 0.
        try {
            $SwitchMap$t3$utils$connman$mongodb$CollectionType[CollectionType.COLLECTION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$t3$utils$connman$mongodb$CollectionType[CollectionType.CLUSTERED_COLLECTION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$t3$utils$connman$mongodb$CollectionType[CollectionType.OTHER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$t3$utils$connman$mongodb$CollectionType[CollectionType.TIMESERIES.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$t3$utils$connman$mongodb$CollectionType[CollectionType.VIEW.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
