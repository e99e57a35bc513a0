package t3.capture.storage.model;

import java.time.LocalDateTime;

import org.bson.Document;

import t3.capture.ActionType;
import t3.capture.RequestId;

/**
 * The outcome of one captured change: documents processed, documents stored, the action and the
 * status ("success", "failure" or "modified_nothing").
 */
public class CaptureStats {

    /**
     * CaptureStatsRepository compares the status with MODIFIED_NOTHING by equals and, on a match,
     * removes the request's folder instead of writing stats.
     */
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String MODIFIED_NOTHING = "modified_nothing";

    private final RequestId requestId;
    private final LocalDateTime time;
    private final int processed;
    private final long inserted;
    private final ActionType actionType;
    private final String status;

    public CaptureStats(RequestId requestId, LocalDateTime time, int processed, long inserted,
                        ActionType actionType, String status) {
        this.requestId = requestId;
        this.time = time;
        this.processed = processed;
        this.inserted = inserted;
        this.actionType = actionType;
        this.status = status;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public LocalDateTime getTime() {
        return time;
    }

    public int getProcessed() {
        return processed;
    }

    public long getInserted() {
        return inserted;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getStatus() {
        return status;
    }

    public Document toDocument() {
        // A null time is stored as null. requestId and actionType must be non-null, or this throws
        // NullPointerException.
        return new Document("requestId", requestId.getNanos())
                .append("time", time == null ? null : time.toString())
                .append("processed", processed)
                .append("inserted", inserted)
                .append("actionType", actionType.getActionTypeId())
                .append("status", status);
    }

    public static CaptureStats fromDocument(Document document) {
        String time = document.getString("time");
        // Missing counts default to 0, and a missing action defaults to id -1, which is handed to
        // ActionType.from. A missing requestId makes longValue throw NullPointerException.
        return new CaptureStats(RequestId.of(((Number) document.get("requestId")).longValue()),
                time == null ? null : LocalDateTime.parse(time),
                ((Number) document.get("processed", 0)).intValue(),
                ((Number) document.get("inserted", 0L)).longValue(),
                ActionType.from(((Number) document.get("actionType", -1)).intValue()),
                document.getString("status"));
    }
}
