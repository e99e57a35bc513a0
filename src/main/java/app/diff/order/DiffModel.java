/*
 * Splits one diff result into three row lists (values that differ on both sides, values found only
 * in the source, and values found only in the target) and can merge them into one sorted list. The
 * lists stay empty until populate() fills them from the result. Each getter hands out the live
 * list, so callers see its contents change whenever populate() runs again. getAllRows() builds a
 * new merged list on every call and orders it with DiffRowComparator.
 */
package app.diff.order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import app.evnorio.DiffResult;
import app.diff.row.DiffRow;
import app.utils.document.SyncState;

/**
 * Model class for diff results
 */
public class DiffModel {
    private final DiffResult result;
    /**
     * Raw lists holding DiffRow objects; populate() clears and refills each one but never replaces
     * it.
     */
    private final List differingRows = new ArrayList<>();
    private final List sourceOnlyRows = new ArrayList<>();
    private final List targetOnlyRows = new ArrayList<>();

    /**
     * @param result The diff result
     */
    public DiffModel(DiffResult result) {
        this.result = result;
    }

    /**
     * @return the differingRows
     */
    public List getDifferingRows() {
        return differingRows;
    }

    /**
     * @return the sourceOnlyRows
     */
    public List getSourceOnlyRows() {
        return sourceOnlyRows;
    }

    /**
     * @return the targetOnlyRows
     */
    public List getTargetOnlyRows() {
        return targetOnlyRows;
    }

    /**
     * @return the result
     */
    public DiffResult getResult() {
        return result;
    }

    /**
     * @return all rows combined. Sort by value using comparator.
     */
    public List getAllRows() {
        // Sized to the sum of the three lists so addAll never grows it; because Collections.sort
        // is stable, rows that compare equal keep this order of differing, then source-only, then
        // target-only.
        final List mergedList = new ArrayList(differingRows.size() + sourceOnlyRows.size() + targetOnlyRows.size());
        mergedList.addAll(differingRows);
        mergedList.addAll(sourceOnlyRows);
        mergedList.addAll(targetOnlyRows);

        Collections.sort(mergedList, new DiffRowComparator(this));

        return mergedList;
    }

    /**
     * Populate the internal lists from the result
     */
    public void populate() {
        // Clearing first means a second populate() call yields one set of rows, not duplicates.
        differingRows.clear();
        sourceOnlyRows.clear();
        targetOnlyRows.clear();

        for (Pair pair : (List<Pair>) result.getDifferingPairs()) {
            differingRows.add(new DiffRow(SyncState.DIFFERING, result.getDiffRow().getSourceRecord(), result.getDiffRow().getTargetRecord(), pair.getFirst(), pair.getSecond()));
        }

        for (Object row : result.getSourceOnlyValues()) {
            sourceOnlyRows.add(new DiffRow(SyncState.SOURCE_ONLY, result.getDiffRow().getSourceRecord(), result.getDiffRow().getTargetRecord(), row, null));
        }

        for (Object row : result.getTargetOnlyValues()) {
            targetOnlyRows.add(new DiffRow(SyncState.TARGET_ONLY, result.getDiffRow().getSourceRecord(), result.getDiffRow().getTargetRecord(), null, row));
        }
    }
}
