/*
 * Names one item of a mongodump import, a database or one of its collections, together with its
 * source file or folder. toString gives the name shown for it.
 */
package t3.utils.export;

import java.nio.file.Path;

/**
 * One item chosen for a BSON (mongodump) import: a database, or one collection of it when collection
 * is set, with the file or folder it is read from.
 *
 * @param database the database the item is imported into
 * @param collection the collection, or null for the whole database
 * @param path the source file or folder; null when none is known
 */
public record OptionsPanelBase(String database, String collection, Path path) {

    @Override
    public String toString() {
        // Gives "shop.orders" for database "shop" and collection "orders", and "shop" when
        // collection is null.
        return collection == null ? database : database + "." + collection;
    }
}
