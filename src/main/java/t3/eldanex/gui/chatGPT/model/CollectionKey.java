/*
 * Value record whose equality covers all four parts; getLabel joins database and collection with a
 * dot, e.g. "shop.orders".
 */
package t3.eldanex.gui.chatGPT.model;

import java.util.UUID;

/**
 * A collection the AI helper scanned for its prompt: the connection, the source (database) it was picked from,
 * and its database and collection names.
 */
public record CollectionKey(UUID connectionId, String source, String database, String collection) {

    public String getLabel() {
        return database + "." + collection;
    }
}
