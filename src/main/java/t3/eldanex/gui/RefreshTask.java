/*
 * Timer task that asks the results panel to refresh its visual query builder with false on each
 * tick. It cancels itself once the panel is disposed.
 */
package t3.eldanex.gui;

import java.util.TimerTask;

/**
 * Timer task of a collection tab: brings the visual query builder up to date with query edits
 * made since the last run (nothing happens when there were none).
 */
class RefreshTask extends TimerTask {

    final ResultsPanel owner;

    RefreshTask(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Cancelling stops the timer from scheduling this task again after the panel is gone.
        if (owner.isDisposed()) {
            cancel();
            return;
        }
        owner.refreshVisualQueryBuilder(false);
    }
}
