/*
 * Names the kinds of database collection, with OTHER for anything else.
 */
package t3.utils.connman.mongodb;

public enum CollectionType {
    COLLECTION,
    TIMESERIES,
    VIEW,
    CLUSTERED_COLLECTION,
    OTHER
}
