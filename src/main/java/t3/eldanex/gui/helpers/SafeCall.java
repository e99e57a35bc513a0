/*
 * Static helpers for server calls whose failure the caller tolerates. callOrDefault catches any
 * Exception from the callable, logs it at debug level and returns the given default, which may be
 * null. findCollection filters listCollections by exact name and wraps the first match, giving an
 * empty Optional when there is none.
 */
package t3.eldanex.gui.helpers;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoDatabase;

/**
 * Calls to the server whose failure is not an error for the caller: a failed call gives the
 * caller's default instead of an exception (the failure is logged).
 */
public final class SafeCall {

    private SafeCall() {
    }

    /** The call's result, or the default when it throws. */
    public static <T> T callOrDefault(Callable<T> call, T defaultValue) {
        try {
            return call.call();
        } catch (Exception e) {
            Logger.debug(e, "Call failed; using the default");
            return defaultValue;
        }
    }

    /** The listCollections entry of the collection (or view) in the database, if it exists. */
    public static Optional<Document> findCollection(MongoDatabase database, String name) {
        return Optional.ofNullable(database.listCollections().filter(new Document("name", name)).first());
    }
}
