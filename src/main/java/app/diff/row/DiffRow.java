/*
 * Holds one compared value pair: its sync state, the source and target records it came from, and
 * the value on each side, with null on the side a value is missing from. The records are fixed at
 * construction, while the state and both values can be reset.
 */
package app.diff.row;

import app.evnorio.DiffRecord;
import app.utils.document.SyncState;

public class DiffRow {
    private SyncState diffType;
    private final DiffRecord sourceInfo;
    private final DiffRecord targetInfo;
    private Object sourceValue;
    private Object targetValue;

    public DiffRow(SyncState diffType, DiffRecord sourceInfo, DiffRecord targetInfo, Object sourceValue, Object targetValue) {
        this.diffType = diffType;
        this.sourceInfo = sourceInfo;
        this.targetInfo = targetInfo;
        this.sourceValue = sourceValue;
        this.targetValue = targetValue;
    }

    public SyncState getDiffType() {
        return diffType;
    }

    public void setDiffType(SyncState diffType) {
        this.diffType = diffType;
    }

    public DiffRecord getSourceInfo() {
        return sourceInfo;
    }

    public DiffRecord getTargetInfo() {
        return targetInfo;
    }

    public Object getSourceValue() {
        return sourceValue;
    }

    public Object getTargetValue() {
        return targetValue;
    }

    public void setSourceValue(Object sourceValue) {
        this.sourceValue = sourceValue;
    }

    public void setTargetValue(Object targetValue) {
        this.targetValue = targetValue;
    }

    public String sourceLabel() {
        // Builds database.collection/value from the source record. For example, database shop,
        // collection orders and value 42 give "shop.orders/42"; a null value prints as "null".
        return getSourceInfo().getDatabaseName() + "." + getSourceInfo().getCollectionName() + "/" + sourceValue;
    }

    public String targetLabel() {
        return getTargetInfo().getDatabaseName() + "." + getTargetInfo().getCollectionName() + "/" + targetValue;
    }
}
