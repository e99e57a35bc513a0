/*
 * Fluent builder that forwards every part except the update document to a single
 * CaptureRequestBuilder, then pairs the built request with that update in a HistoryEntry. Each
 * setter returns the builder itself, so calls chain in any order. Parts left unset keep whatever
 * the CaptureRequestBuilder holds by default.
 */
package t3.history.model;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.capture.ActionType;
import t3.capture.CaptureRequestBuilder;

/**
 * Collects the parts of a collection history entry.
 */
public class HistoryEntryBuilder {

    /**
     * One request builder per HistoryEntryBuilder; every build call builds from its current state.
     */
    private final CaptureRequestBuilder request = new CaptureRequestBuilder();
    /**
     * Kept outside the request; it stays null in the entry when update is never called.
     */
    private Document update;

    public HistoryEntryBuilder connection(Connection connection) {
        request.withConnection(connection);
        return this;
    }

    public HistoryEntryBuilder database(String database) {
        request.withDatabaseName(database);
        return this;
    }

    public HistoryEntryBuilder collection(String collection) {
        request.withCollectionName(collection);
        return this;
    }

    public HistoryEntryBuilder action(ActionType action) {
        request.withActionType(action);
        return this;
    }

    /**
     * Stores the scope as the capture's update type, so SomeQuery becomes UpdateType.SomeQuery.
     */
    public HistoryEntryBuilder scope(QueryScope scope) {
        request.withUpdateType(scope.toUpdateType());
        return this;
    }

    /** The filter selecting the documents changed. */
    public HistoryEntryBuilder filter(Document filter) {
        request.withQuery(filter);
        return this;
    }

    public HistoryEntryBuilder update(Document update) {
        this.update = update;
        return this;
    }

    public HistoryEntryBuilder multiUpdate(boolean multi) {
        request.withMultiFlag(multi);
        return this;
    }

    public HistoryEntryBuilder readOnly(boolean readOnly) {
        request.withReadOnly(readOnly);
        return this;
    }

    public HistoryEntryBuilder bypassValidation(boolean bypass) {
        request.withBypassFlag(bypass);
        return this;
    }

    public HistoryEntryBuilder upsert(boolean upsert) {
        request.withUpsertFlag(upsert);
        return this;
    }

    public HistoryEntry build() {
        return new HistoryEntry(request.build(), update);
    }
}
