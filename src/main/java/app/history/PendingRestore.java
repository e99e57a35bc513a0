/*
 * Holds everything a deferred restore needs. When run, it takes the request's conflicts from the
 * tab's cache, or works them out again with a RestoreTask, and then shows the conflict dialog. On
 * OK it starts the tab's restore runner with the dialog's choices; when that completes, the entry
 * is removed from storage, the success handler runs and the tab reloads on the UI thread. Cancel
 * instead re-enables the tab folder, closes the progress dialog and updates the buttons. Failures
 * in either stage go to errHandler.
 */
package app.history;

import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.evnorio.DiffRecord;
import app.evnorio.DiffRowBase;
import t3.capture.ActionType;
import t3.capture.RequestId;
import t3.history.ConflictSet;
import t3.history.conflicts.ConflictsSpec;
import t3.history.restore.RequestBuilder;
import t3.history.restore.RestoreTask;
import t3.history.storage.access.store.HistoryStorage;
import t3.utils.swt.SwtUtils;

/**
 * A restore whose conflicts were found while its tab was hidden: once the tab is shown it asks
 * about the conflicts, restores with the choices made, and removes the history entry when done.
 */
class PendingRestore implements Runnable {

    private final CollectionHistoryTab tab;
    private final DiffRecord sourceRecord;
    private final DiffRecord targetRecord;
    private final DiffRowBase diffRow;
    private final ConflictSet conflicts;
    private final Runnable successHandler;
    private final Consumer<Throwable> errHandler;
    private final RequestId requestId;
    private final ActionType actionType;

    PendingRestore(CollectionHistoryTab tab, DiffRecord sourceRecord, DiffRecord targetRecord, DiffRowBase diffRow,
                   ConflictSet conflicts, Runnable successHandler, Consumer<Throwable> errHandler, RequestId requestId,
                   ActionType actionType) {
        this.tab = tab;
        this.sourceRecord = sourceRecord;
        this.targetRecord = targetRecord;
        this.diffRow = diffRow;
        this.conflicts = conflicts;
        this.successHandler = successHandler;
        this.errHandler = errHandler;
        this.requestId = requestId;
        this.actionType = actionType;
    }

    /**
     * Runs on the UI thread. Conflicts dropped from the tab's cache meanwhile (by a refresh) are
     * worked out again first.
     */
    @Override
    public void run() {
        // The conflicts passed in are only counted for the log below; the dialog always gets a
        // spec from the cache or from a new check.
        var cached = tab.conflictInfo.find(requestId);
        if (cached.isPresent()) {
            ask(cached.get());
            return;
        }
        Logger.info("Conflicts of request {} ({} found before) are checked again", requestId.getNanos(),
                conflicts.getItems().size());
        // The rebuilt spec is stored in the cache on the UI thread before the dialog opens, so a
        // later run finds it there.
        ConflictsSpec spec = new RequestBuilder().diffRow(diffRow).connection(tab.getConnection())
                .requestId(requestId).actionType(actionType).build();
        new RestoreTask(spec).start().thenAccept(checked -> SwtUtils.runOnUi(() -> {
            tab.conflictInfo.put(checked);
            ask(checked);
        })).exceptionally(e -> {
            errHandler.accept(e);
            return null;
        });
    }

    private void ask(ConflictsSpec spec) {
        // If the tab was closed meanwhile, no dialog opens and nothing further runs.
        if (tab.isDisposed()) {
            return;
        }
        HoverCanvas dialog = new HoverCanvas(tab.getShell(), tab.getCollectionName(), tab.getConnection(), sourceRecord,
                targetRecord, spec, tab.getTabItem());
        // open returns 0, OK_ID, for Restore; any other result, such as Cancel or closing the
        // window, only undoes the tab's disabled and progress state.
        if (dialog.open() != 0) {
            tab.tabFolder.setEnabled(true);
            tab.progressDialog.close();
            tab.updateButtons();
            return;
        }
        tab.restoreRunner.start(actionType, requestId, dialog.getMode(), dialog.getFilter(), dialog.getOptions(),
                dialog.getTarget(), dialog.getPolicy()).thenAccept(written -> {
                    // Removing the entry and running the success handler happen in the completion
                    // callback itself; only the refresh is moved to the UI thread. An IOException
                    // is only logged, so success is still reported.
                    try {
                        new HistoryStorage(tab.getConnection(), tab.getDatabaseName()).remove(tab.getCollectionName(),
                                requestId);
                    } catch (java.io.IOException e) {
                        Logger.error(e, "The restored history entry could not be removed");
                    }
                    successHandler.run();
                    SwtUtils.runOnUi(() -> {
                        if (!tab.isDisposed()) {
                            tab.refreshAll();
                        }
                    });
                }).exceptionally(e -> {
                    errHandler.accept(e);
                    return null;
                });
    }
}
