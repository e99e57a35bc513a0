/*
 * Splits a namespace into database and collection, then runs collStats as a background task and
 * turns the reply into a DocumentField tree for the success callback. Errors go to the failure
 * callback.
 */
package app.utils.connman;

import java.util.function.Consumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.BackgroundTasks;
import app.utils.document.DocumentField;
import t3.utils.command.CommandBuilder;

/**
 * Runs collStats for a collection of a connection on a background thread and hands the result, as a
 * field tree, to a callback (used by {@link CollectionStatsCache}).
 */
public class CollectionStatsFetcher {

    /**
     * Fetches the stats of a collection given by its namespace ("database.collection").
     */
    public void fetch(Connection connection, String namespace, Consumer<DocumentField> onSuccess, Consumer<Throwable> onFailure) {
        // Splits at the first dot: "shop.orders.2024" gives database "shop" and collection
        // "orders.2024".
        int dot = namespace == null ? -1 : namespace.indexOf('.');
        // Rejects a missing dot, a leading dot (".orders") and a trailing dot ("shop."); this
        // failure is reported at once on the caller's thread, not in the background.
        if (dot <= 0 || dot == namespace.length() - 1) {
            onFailure.accept(new IllegalArgumentException("Not a collection namespace: " + namespace));
            return;
        }
        fetch(connection, namespace.substring(0, dot), namespace.substring(dot + 1), onSuccess, onFailure);
    }

    public void fetch(Connection connection, String database, String collection, Consumer<DocumentField> onSuccess,
            Consumer<Throwable> onFailure) {
        // An exception from the task, e.g. a failed command, reaches onFailure through
        // addCallback.
        BackgroundTasks.addCallback(BackgroundTasks.submit(() -> {
            Document stats = connection.getDatabase(database).runCommand(new Document("collStats", collection));
            Logger.debug("collStats of {}.{} read", database, collection);
            return CommandBuilder.fromDocument(stats);
        }, "collStats " + database + "." + collection), onSuccess, onFailure);
    }
}
