/*
 * Immutable row describing one stored change. HistoryStorage.list fills it from the request's
 * stats file, its steps file and the size of its directory, and the history tab reads it. It holds
 * no documents itself; those are loaded separately from the storage by collection and request id.
 */
package t3.history.storage.entries;

import java.time.LocalDateTime;

import t3.capture.ActionType;
import t3.capture.RequestId;

/**
 * One stored change of the collection history, as the history tab lists it: the request, its
 * action, when it ran, how many documents were captured and the bytes its files take.
 */
public class HistoryEntry {

    private final String database;
    private final String collection;
    private final RequestId requestId;
    private final ActionType actionType;
    /**
     * May be null; HistoryStorage.list then sorts the entry last.
     */
    private final LocalDateTime time;
    /**
     * When built by HistoryStorage.list, this is the number of non-blank lines in the steps file.
     */
    private final long count;
    private final long size;
    /**
     * Taken unchanged from the capture stats.
     */
    private final String status;

    public HistoryEntry(String database, String collection, RequestId requestId, ActionType actionType,
                        LocalDateTime time, long count, long size, String status) {
        this.database = database;
        this.collection = collection;
        this.requestId = requestId;
        this.actionType = actionType;
        this.time = time;
        this.count = count;
        this.size = size;
        this.status = status;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public LocalDateTime getTime() {
        return time;
    }

    /** The number of documents captured. */
    public long getCount() {
        return count;
    }

    /** The bytes the entry's files take. */
    public long getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }
}
