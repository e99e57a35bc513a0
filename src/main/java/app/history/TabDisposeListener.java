/*
 * Dispose handler that stops the tab's background work in a fixed order: first the restore task,
 * then the restore runner, then the conflict view.
 */
package app.history;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

/**
 * Closing the collection history tab stops its running conflicts check and restore.
 */
class TabDisposeListener implements DisposeListener {

    final CollectionHistoryTab tab;

    TabDisposeListener(CollectionHistoryTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetDisposed(DisposeEvent e) {
        // Each step checks for null and for work already finished, because the tab can close
        // before the work starts or after it ends.
        if (tab.restoreTask != null && !tab.restoreTask.isDone()) {
            tab.restoreTask.cancel();
        }
        if (tab.restoreRunner != null && tab.restoreRunner.isRunning()) {
            tab.restoreRunner.interrupt();
        }
        if (tab.conflictView != null && !tab.conflictView.isDisposed()) {
            tab.conflictView.cancel();
        }
    }
}
