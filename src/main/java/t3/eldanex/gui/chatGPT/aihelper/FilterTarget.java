/*
 * Describes one attachable context target and converts it for the prompt builder and for display.
 * Tab targets are built from a TabContext, and collection targets from a connection plus names.
 * Because this is a record, two targets are equal only when every component matches, and the
 * context list relies on that to find, toggle and deduplicate them.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.UUID;

import app.utils.connman.Connection;
import t3.mcp.tabs.TabContext;

/**
 * Something the user attached to the global AI helper's context: an open tab or a collection, with the
 * connection, database and collection it refers to. The id is the tab's id, or "connection/database/collection".
 */
record FilterTarget(ContextScope scope, String id, String displayName, String connectionId, String connectionName,
        String database, String collection) {

    /** The open tab as a context target, with the database and collection it shows ("database.collection"). */
    static FilterTarget forTab(TabContext tab) {
        // Splits at the first dot only: "sales.orders.archive" gives database "sales" and
        // collection "orders.archive". Text without a dot, or no text, leaves both null.
        String[] shown = tab.extraContent() == null ? new String[0] : tab.extraContent().split("\\.", 2);
        return new FilterTarget(ContextScope.TAB, tab.id().toString(), tab.name(), tab.connectionId(), tab.connectionName(),
                shown.length == 2 ? shown[0] : null, shown.length == 2 ? shown[1] : null);
    }

    /** A collection of a connection as a context target. */
    static FilterTarget forCollection(Connection connection, String database, String collection) {
        String connectionId = connection.getId().toString();
        // With connection id c1, database sales and collection orders, the id is "c1/sales/orders"
        // and the display name is "orders".
        return new FilterTarget(ContextScope.COLLECTION, connectionId + "/" + database + "/" + collection, collection,
                connectionId, connection.getDisplayName(), database, collection);
    }

    /** The tab id, for a tab target; null otherwise or when the id is not a UUID. */
    UUID tabId() {
        if (scope != ContextScope.TAB) {
            return null;
        }
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The target as the prompt builder describes it. */
    ContextItem toContextItem() {
        return new ContextItem(scope, displayName, connectionName, database, collection);
    }

    @Override
    public String toString() {
        // A tab shows its name; a collection shows "database.collection", which is also what
        // getValues lists.
        return scope == ContextScope.TAB ? displayName : database + "." + collection;
    }
}
