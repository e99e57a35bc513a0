/*
 * Batches saves: while any runWithoutSave call is active, save requests are only marked. The
 * outermost call then runs the save once when it ends.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Objects;

/**
 * Defers saves requested while actions run and performs a single save afterwards.
 */
final class SaveGuard {
    private final Runnable saveAction;
    /**
     * Nesting level of active runWithoutSave calls; saving happens directly only at zero.
     */
    private int depth;
    private boolean savePending;

    SaveGuard(Runnable saveAction) {
        this.saveAction = Objects.requireNonNull(saveAction, "saveAction");
    }

    void requestSave() {
        if (depth > 0) {
            savePending = true;
            return;
        }
        saveAction.run();
    }

    void runWithoutSave(Runnable action) {
        Objects.requireNonNull(action, "action");
        depth++;
        try {
            action.run();
        } finally {
            depth--;
            flushPendingSave();
        }
    }

    private void flushPendingSave() {
        if (depth != 0 || !savePending) {
            return;
        }
        savePending = false;
        saveAction.run();
    }
}
