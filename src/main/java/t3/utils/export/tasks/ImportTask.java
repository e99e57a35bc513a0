/*
 * Contract between an import job and its units. The job hands run a Context that opens connections
 * by id, takes progress reports and answers whether to stop, and it saves each unit through toMap.
 * getLabel and getTargetConnectionId describe a unit without running it.
 */
package t3.utils.export.tasks;

import java.util.Map;
import java.util.UUID;

import app.utils.connman.Connection;

/**
 * One unit of work of an import job: what it reads (a file, the clipboard, a collection, a SQL
 * table) and the collection it writes to. Saved with the job as a map; the "kind" entry tells which
 * class reads it back.
 */
public interface ImportTask {

    /** What the running import needs from its surroundings. */
    interface Context {

        /** The open connection with the id; opened when it isn't. */
        Connection connection(UUID id) throws Exception;

        /** Reports how far the unit got. */
        void progress(String message, long documents);

        boolean isCancelled();
    }

    /** A one-line description, e.g. "orders.json to shop.orders". */
    String getLabel();

    /** The connection the documents are written to; null while none is chosen. */
    UUID getTargetConnectionId();

    /**
     * Returns a raw Map, so the compiler checks neither key nor value types.
     */
    Map toMap();

    /**
     * Imports; returns the number of documents written.
     */
    long run(Context context) throws Exception;
}
