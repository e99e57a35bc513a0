/*
 * Maps a value to a combo index by its position in the values array, so the combo's items must
 * have been added in the same order.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.widgets.Combo;

/**
 * Helpers for combos that list the values of an enum in order.
 */
final class ComboSupport {

    private ComboSupport() {
    }

    /**
     * Selects the entry of the value, the combo holding one entry per value in the given order.
     * Nothing changes when the value is not among them.
     */
    static void select(Combo combo, Object[] values, Object value) {
        for (int i = 0; i < values.length; i++) {
            // Identity is checked first, so a null value matches a null entry; otherwise equals
            // decides.
            if (values[i] == value || (values[i] != null && values[i].equals(value))) {
                // Stops at the first match. An index beyond the combo's items leaves the selection
                // as it is.
                if (i < combo.getItemCount()) {
                    combo.select(i);
                }
                return;
            }
        }
    }
}
