/*
 * Collects capture request fields through chained with-calls and turns them into a CaptureRequest
 * in build. The connection, database name, collection name, action type, query and read-only flag
 * are required; every other field is optional and wrapped with Optional.ofNullable. The flags are
 * boxed, so an unset value stays null and can be told apart from false. A missing required field
 * is logged and yields an InvalidCaptureRequest instead of an exception, so callers must check
 * isCapturing.
 */
package t3.capture;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import app.utils.document.FieldType;

public class CaptureRequestBuilder {

    private Connection connection;
    private String databaseName;
    private String collectionName;
    private ActionType actionType;
    private Document query;
    private Document projection;

    /**
     * Boxed so that build can detect that withReadOnly was never called.
     */
    private Boolean readOnly;

    private Boolean upsertFlag;
    private Boolean multiFlag;
    private Boolean bypassFlag;
    private UpdateType updateType;
    private Integer skip;
    private Integer limit;
    private IndexedValue arrayOp;
    private RequestPair pair;

    /**
     * May stay null; DataCapture.start then assigns a new id through CaptureRequest.withRequestId.
     */
    private RequestId requestId;

    private FieldType fieldType;

    public CaptureRequestBuilder withRequestId(RequestId requestId) {
        this.requestId = requestId;
        return this;
    }

    public CaptureRequestBuilder withConnection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public CaptureRequestBuilder withDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public CaptureRequestBuilder withCollectionName(String collectionName) {
        this.collectionName = collectionName;
        return this;
    }

    public CaptureRequestBuilder withActionType(ActionType actionType) {
        this.actionType = actionType;
        return this;
    }

    public CaptureRequestBuilder withQuery(Document query) {
        this.query = query;
        return this;
    }

    public CaptureRequestBuilder withProjection(Document projection) {
        this.projection = projection;
        return this;
    }

    public CaptureRequestBuilder withFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
        return this;
    }

    public CaptureRequestBuilder withMultiFlag(boolean multi) {
        this.multiFlag = multi;
        return this;
    }

    public CaptureRequestBuilder withBypassFlag(boolean bypass) {
        this.bypassFlag = bypass;
        return this;
    }

    public CaptureRequestBuilder withUpsertFlag(boolean upsert) {
        this.upsertFlag = upsert;
        return this;
    }

    public CaptureRequestBuilder withUpdateType(UpdateType type) {
        this.updateType = type;
        return this;
    }

    public CaptureRequestBuilder withSkip(Integer skip) {
        this.skip = skip;
        return this;
    }

    public CaptureRequestBuilder withLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Required by build; a true value makes DataCapture.startIfEnabled skip the capture.
     */
    public CaptureRequestBuilder withReadOnly(boolean isEditorReadOnly) {
        this.readOnly = isEditorReadOnly;
        return this;
    }

    public CaptureRequestBuilder withArrayOp(IndexedValue arrayOp) {
        this.arrayOp = arrayOp;
        return this;
    }

    public CaptureRequestBuilder withPair(RequestPair pair) {
        this.pair = pair;
        return this;
    }

    /**
     * Checks the required fields in a fixed order and stops at the first missing one, so only that
     * one is logged. For example, with both the database and collection names missing, only the
     * database name error is reported. The time is stamped now and the future starts already
     * completed with null; DataCapture.start replaces both before the capture runs.
     */
    public CaptureRequest build() {

        if (connection == null) {
            Logger.error(new IllegalArgumentException("Connection is null"));
            return new InvalidCaptureRequest();
        }

        if (databaseName == null) {
            Logger.error(new IllegalArgumentException("DatabaseName is null"));
            return new InvalidCaptureRequest();
        }

        if (collectionName == null) {
            Logger.error(new IllegalArgumentException("CollectionName is null"));
            return new InvalidCaptureRequest();
        }

        if (actionType == null) {
            Logger.error(new IllegalArgumentException("EventType is null"));
            return new InvalidCaptureRequest();
        }

        if (query == null) {
            Logger.error(new IllegalArgumentException("QueryDocument is null"));
            return new InvalidCaptureRequest();
        }

        if (readOnly == null) {
            Logger.error(new IllegalArgumentException("isAccessControllerReadOnly is null"));
            return new InvalidCaptureRequest();
        }

        return new CaptureRequest(connection,
                databaseName,
                collectionName,
                actionType,
                query,
                readOnly,
                Optional.ofNullable(projection),
                Optional.ofNullable(upsertFlag),
                Optional.ofNullable(multiFlag),
                Optional.ofNullable(bypassFlag),
                Optional.ofNullable(updateType),
                Optional.ofNullable(skip),
                Optional.ofNullable(limit),
                Optional.ofNullable(arrayOp),
                Optional.ofNullable(pair),
                Optional.ofNullable(fieldType),
                requestId,
                LocalDateTime.now(),
                CompletableFuture.completedFuture(null));
    }
}
