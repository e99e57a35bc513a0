/*
 * Each setter stores one value and returns the builder, so calls chain in any order; build checks
 * the required parts and passes them to the package-private ConflictsSpec constructor. A builder
 * can be reused, each build taking the values set so far.
 */
package t3.history.conflicts;

import app.evnorio.DiffRowBase;
import app.utils.connman.Connection;
import t3.capture.ActionType;
import t3.capture.RequestId;

/**
 * Collects the parts of a restore conflicts check.
 */
public class ConflictsSpecBuilder {

    private Connection connection;
    private ActionType actionType;
    private RequestId requestId;
    /**
     * The only part build does not require; false when never set.
     */
    private boolean verbose;
    private DiffRowBase diffRow;

    public ConflictsSpecBuilder connection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public ConflictsSpecBuilder actionType(ActionType actionType) {
        this.actionType = actionType;
        return this;
    }

    public ConflictsSpecBuilder requestId(RequestId requestId) {
        this.requestId = requestId;
        return this;
    }

    /** Logs every conflicting document found. */
    public ConflictsSpecBuilder verbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public ConflictsSpecBuilder diffRow(DiffRowBase diffRow) {
        this.diffRow = diffRow;
        return this;
    }

    public ConflictsSpec build() {
        // A missing required part fails here with IllegalStateException instead of later inside
        // the background check.
        if (connection == null || actionType == null || requestId == null || diffRow == null) {
            throw new IllegalStateException("Connection, action type, request id and diff row are required");
        }
        return new ConflictsSpec(connection, actionType, requestId, verbose, diffRow);
    }
}
