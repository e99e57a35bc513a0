/*
 * A compare view for restore conflicts whose refresh recalculates conflicts in the background for
 * the action it was built with, then hands the result to its panel.
 */
package app.restore.conflicts;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

import t3.evnorio.view.compare.CompareDocumentView;
import t3.history.BackgroundRunner;
import t3.history.conflicts.ConflictsSpec;
import t3.history.query.errors.QueryException;
import t3.history.restore.RestoreAction;
import app.utils.OperationCancelledException;
import app.utils.connman.Connection;
import app.utils.docsview.DocsViewMode;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.SwtUtils;

class ConflictsDocumentView extends CompareDocumentView {
    final RestoreAction selectedAction;
    final RestoreConflictsPanel conflictsPanel;

    ConflictsDocumentView(RestoreConflictsPanel conflictsPanel, Composite parent, DocsViewMode mode,
                          Connection connection, boolean closable, boolean columnUpdate,
                          ConflictsSpec params, RestoreAction selectedAction)
            throws QueryException {
        // Assigned before the superclass constructor runs, so both fields are already set during
        // it.
        this.conflictsPanel = conflictsPanel;
        this.selectedAction = selectedAction;

        super(parent, mode, connection, closable, columnUpdate, params);
    }

    @Override
    public void refresh() {
        // Without an action there is nothing to calculate, so the user is warned and no work
        // starts.
        if (selectedAction == null) {
            MessageDialogs.showWarningMessage(getShell(), "No action is selected",
                    "Please select an action from the list to see conflicts.");
            return;
        }

        RestoreAction action = selectedAction;
        // On success the panel's result listeners get the result first, then the conflicts are
        // shown on the UI thread; cancellations are dropped silently and other errors open a
        // dialog on the UI thread.
        BackgroundRunner.run(() ->
                conflictsPanel.calculate(action).whenComplete((result, error) -> {
                    if (error == null) {
                        conflictsPanel.resultListeners.forEach((Consumer<Consumer>) it -> it.accept(result));
                        SwtUtils.runLater(() -> conflictsPanel.showConflicts((ConflictsSpec) result, action));
                    } else if (!(error instanceof OperationCancelledException)) {
                        SwtUtils.runLater(() -> MessageDialogs.showThrowableDialog(getShell(), "Error", error));
                    }
                }), getShell());
    }
}
