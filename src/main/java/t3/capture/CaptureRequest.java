/*
 * Carries everything one capture needs: the connection, the target database and collection, the
 * action kind, the selecting query, and optional update details. Those details include projection,
 * flags, skip and limit, array operation, field pair and field type. CaptureRequestBuilder creates
 * instances, and DataCapture.start then stamps an id, a time and a result future through the
 * package-private with-methods. The request is then handed to a CaptureTask on a separate thread,
 * which is why every field is volatile. When built by CaptureRequestBuilder, unset optional
 * details arrive as empty Optionals rather than null.
 */
package t3.capture;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;

import app.utils.connman.Connection;

public class CaptureRequest {

    private volatile Connection connection;
    private volatile String databaseName;
    private volatile String collectionName;
    private volatile ActionType actionType;

    private volatile RequestId requestId;
    private volatile LocalDateTime time;
    private volatile CompletableFuture future;

    private volatile Document query;
    private volatile boolean readOnly;

    private volatile Optional projection;
    private volatile Optional upsertFlag;
    private volatile Optional multiFlag;
    private volatile Optional bypassFlag;

    private volatile Optional updateType;
    private volatile Optional skip;
    private volatile Optional limit;
    private volatile Optional arrayOp;
    private volatile Optional pair;
    private volatile Optional fieldType;

    /**
     * Package-private, so requests come from CaptureRequestBuilder or subclasses. readOnly is
     * unboxed here, so a null Boolean would throw; the builder rejects a null readOnly before
     * reaching this.
     */
    CaptureRequest(Connection connection,
                   String databaseName,
                   String collectionName,
                   ActionType actionType,
                   Document query,
                   Boolean readOnly,
                   Optional projection,
                   Optional upsertFlag,
                   Optional multiFlag,
                   Optional bypassFlag,
                   Optional updateType,
                   Optional skip,
                   Optional limit,
                   Optional arrayOp,
                   Optional pair,
                   Optional fieldType,
                   RequestId requestId,
                   LocalDateTime time,
                   CompletableFuture future) {

        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.actionType = actionType;
        this.query = query;
        this.projection = projection;
        this.readOnly = readOnly;
        this.updateType = updateType;
        this.upsertFlag = upsertFlag;
        this.multiFlag = multiFlag;
        this.bypassFlag = bypassFlag;
        this.requestId = requestId;
        this.skip = skip;
        this.limit = limit;
        this.arrayOp = arrayOp;
        this.pair = pair;
        this.fieldType = fieldType;
        this.time = time;
        this.future = future;
    }

    /**
     * Replaces the future unconditionally; DataCapture.start uses it to swap the builder's
     * already-completed placeholder for the future it returns to its caller.
     */
    CaptureRequest withFuture(CompletableFuture future) {
        this.future = future;
        return this;
    }

    /**
     * Assigns only when no id exists yet, so a request built with an explicit RequestId keeps it
     * and the fresh id from DataCapture.start is ignored.
     */
    CaptureRequest withRequestId(RequestId requestId) {
        if (this.requestId == null) {
            this.requestId = requestId;
        }
        return this;
    }

    /**
     * Unlike withRequestId, this overwrites the builder's creation time, here with the time
     * DataCapture.start stamps.
     */
    CaptureRequest withTime(LocalDateTime time) {
        this.time = time;
        return this;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public LocalDateTime getTime() {
        return time;
    }

    public Optional getProjection() {
        return projection;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public Document getQuery() {
        return query;
    }

    public Optional getMultiFlag() {
        return multiFlag;
    }

    public Optional getUpsertFlag() {
        return upsertFlag;
    }

    public Optional getBypassFlag() {
        return bypassFlag;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public CompletableFuture getFuture() {
        return future;
    }

    /**
     * Returns the same Optional as getProjection.
     */
    public Optional getOptionalProjection() {
        return projection;
    }

    public Optional getUpdateType() {
        return updateType;
    }

    public Optional getSkip() {
        return skip;
    }

    public Optional getLimit() {
        return limit;
    }

    public Optional getArrayOp() {
        return arrayOp;
    }

    public Optional getFieldType() {
        return fieldType;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * A request counts as capturing unless it is an InvalidCaptureRequest, the marker the builder
     * returns when a required field is missing; DataCapture.start answers a non-capturing request
     * with a failed future.
     */
    public boolean isCapturing() {
        return !(this instanceof InvalidCaptureRequest);
    }

    public Optional getPair() {
        return pair;
    }
}
