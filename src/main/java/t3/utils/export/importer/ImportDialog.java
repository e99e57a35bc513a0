/*
 * Holds the shared widgets and state of an import source editor, and writes the masked-field count
 * onto its status label.
 */
package t3.utils.export.importer;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.utils.export.InsertionMode;
import task.model.TargetComparator;

/**
 * An editor of the import sources of a file import: the insertion mode chosen in its combo, the
 * masking unit of the selected source and the label that tells how many fields it masks.
 */
abstract class ImportDialog {

    Label statusLabel;
    Combo modeCombo;
    InsertionMode insertionMode = InsertionMode.OVERWRITE_EXISTING;
    TabState dataMasking;

    /** Opens the selected source for editing. */
    abstract void editSelectedSource();

    /** Marks the editor as changed. */
    abstract void markDirty();

    /** Shows how many fields the masking unit masks. */
    void updateMasking(TabState unit) {
        // Skipped when the label is not built yet or is already disposed, so it can be called
        // during setup or after the editor closes.
        if (statusLabel == null || statusLabel.isDisposed()) {
            return;
        }
        // A missing unit, or a unit without an action, counts as 0 masked fields.
        int count = unit == null || unit.getAction() == null ? 0 : unit.getAction().getMaskedFieldCount();
        TargetComparator.showMaskedFieldCount(statusLabel, count);
    }
}
