/*
 * Orders DiffRow objects by the text of their source value followed by their target value, with a
 * null side counting as empty text.
 */
package app.diff.order;

import java.util.Comparator;

import app.diff.row.DiffRow;

/**
 * Comparator for sorting diff rows
 */
class DiffRowComparator implements Comparator {
    final DiffModel diffModel;

    DiffRowComparator(DiffModel diffModel) {
        this.diffModel = diffModel;
    }

    public int compareRows(DiffRow diffRow1, DiffRow diffRow2) {
        // Example: source 10 with target null gives "10", and source null with target "9" gives
        // "9"; "10" sorts first because String.compareTo compares character by character.
        String str1 = (diffRow1.getSourceValue() == null ? "" : diffRow1.getSourceValue().toString()) + (diffRow1.getTargetValue() == null ? "" : diffRow1.getTargetValue().toString());
        String str2 = (diffRow2.getSourceValue() == null ? "" : diffRow2.getSourceValue().toString()) + (diffRow2.getTargetValue() == null ? "" : diffRow2.getTargetValue().toString());

        return str1.compareTo(str2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareRows((DiffRow) o1, (DiffRow) o2);
    }
}
