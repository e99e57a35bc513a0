/*
 * Holds a before list and an after list of field masks as immutable copies. It makes itself, or a
 * twin with the lists swapped, the current action of its TabState.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the masked fields of a masking unit; undo puts back the fields it had before.
 */
public class FieldMaskingAction implements UndoableAction {

    private final TabState unit;
    private final List<FieldMask> before;
    private final List<FieldMask> after;

    public FieldMaskingAction(TabState unit, List<FieldMask> before, List<FieldMask> after) {
        this.unit = unit;
        this.before = before == null ? List.of() : List.copyOf(before);
        this.after = after == null ? List.of() : List.copyOf(after);
    }

    @Override
    public boolean execute() {
        unit.setAction(this);
        return true;
    }

    @Override
    public void undo() {
        // Undo installs a new action with the lists swapped, whose getMaskers gives the earlier
        // list. Undoing that one swaps them back.
        unit.setAction(new FieldMaskingAction(unit, after, before));
    }

    @Override
    public void redo() {
        execute();
    }

    @Override
    public List getMaskers() {
        return new ArrayList<>(after);
    }
}
