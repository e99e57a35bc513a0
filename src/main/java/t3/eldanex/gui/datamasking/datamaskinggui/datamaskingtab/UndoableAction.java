/*
 * Defines the execute, undo and redo contract of an editing change, plus a read-only view of the
 * masked fields it leaves in force. Every list and count accessor ends in getMaskers. An
 * implementation overrides that one method and all of them follow it. Without an override, every
 * list is empty and every count is zero.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.List;

/**
 * A change made in a data masking unit that can be undone and redone. The change that set the
 * unit's masked fields also tells which fields are masked (under the names its callers use).
 */
public interface UndoableAction {

    /**
     * Carries out the change; false when it was refused or cancelled.
     */
    boolean execute();

    void undo();

    void redo();

    /**
     * The masked fields ({@link FieldMask}) in force after this change; none for changes that
     * don't touch them.
     */
    default List getMaskers() {
        return List.of();
    }

    default List getFields() {
        return getMaskers();
    }

    default List getMaskedFields() {
        return getMaskers();
    }

    default int getFieldCount() {
        return getMaskers().size();
    }

    default int getMaskedFieldCount() {
        return getFieldCount();
    }

    default int size() {
        return getFieldCount();
    }

    /** The number of masked fields this change leaves in force. */
    default int getChangeCount() {
        return getFieldCount();
    }
}
