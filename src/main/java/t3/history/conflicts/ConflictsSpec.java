/*
 * Fixed inputs of a conflicts check plus one mutable result, which ConflictsOperation sets from
 * its worker thread and other threads read afterwards. Instances come from ConflictsSpecBuilder
 * through the package-private constructor; database and collection are looked up through the diff
 * row's source record each time they are asked for.
 */
package t3.history.conflicts;

import app.evnorio.DiffRowBase;
import app.utils.connman.Connection;
import t3.capture.ActionType;
import t3.capture.RequestId;
import t3.history.ConflictSet;

/**
 * Which history entry to check for restore conflicts (connection, entry, and the collection named
 * by the diff row's source record) and, once checked, the conflicts found.
 */
public class ConflictsSpec {

    private final Connection connection;
    private final ActionType actionType;
    private final RequestId requestId;
    private final boolean verbose;
    private final DiffRowBase diffRow;
    /**
     * Volatile so the set published by the worker thread is seen by readers on other threads; null
     * means not yet checked.
     */
    private volatile ConflictSet conflicts;

    ConflictsSpec(Connection connection, ActionType actionType, RequestId requestId, boolean verbose,
                  DiffRowBase diffRow) {
        this.connection = connection;
        this.actionType = actionType;
        this.requestId = requestId;
        this.verbose = verbose;
        this.diffRow = diffRow;
    }

    public Connection getConnection() {
        return connection;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public DiffRowBase getDiffRow() {
        return diffRow;
    }

    public String getDatabase() {
        return diffRow.getSourceRecord().getDatabase();
    }

    public String getCollection() {
        return diffRow.getSourceRecord().getCollection();
    }

    /** The conflicts found; an empty set until the check ran. */
    public ConflictSet getConflicts() {
        ConflictSet set = conflicts;
        // The empty fallback is a new object on each call, so adding to it changes nothing in the
        // spec and isChecked stays false.
        return set != null ? set : new ConflictSet(actionType);
    }

    public boolean isChecked() {
        return conflicts != null;
    }

    void setConflicts(ConflictSet conflicts) {
        this.conflicts = conflicts;
    }
}
