/*
 * Works out something for a chosen history entry in the background and swaps pages in a
 * StackLayout while that runs. Subclasses implement calculate, activate and the calculating
 * message. loadConflicts wraps calculate so that every finished result also goes to the conflict
 * listeners. reloadView cancels a running operation, goes back to the first page and then runs the
 * refresh listeners. The nested Progress counts whole seconds on the calculating page with SWT
 * display timers.
 */
package app.restore.conflicts;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

import app.utils.connman.Connection;
import t3.history.conflicts.ConflictsOperation;
import t3.history.conflicts.ConflictsSpec;
import t3.history.query.errors.QueryException;
import t3.history.restore.RestoreAction;
import t3.utils.swt.PipelineBar;

/**
 * A lower panel of the collection history tab: shows something worked out for the history entry
 * selected (its documents, its restore conflicts) on one of its pages, with a "calculating" page
 * shown meanwhile. Conflicts it finds are passed to the conflict listeners.
 */
public abstract class OperationPanel extends Composite {

    protected final Connection connection;
    protected final String database;
    protected final String collection;
    /**
     * Not assigned in this class; reloadView allows it to be null.
     */
    protected ConflictsOperation operation;
    protected final Progress progressIndicator = new Progress();
    /**
     * Copy-on-write lists let a listener be added from one thread while a completing future
     * iterates the list on another.
     */
    protected final List<Runnable> refreshListeners = new CopyOnWriteArrayList<>();
    final List<Consumer> resultListeners = new CopyOnWriteArrayList<>();

    protected OperationPanel(PipelineBar parent, int style, Connection connection, String database, String collection) {
        super(parent, style);
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    /** Brings the panel back to its first page. */
    public abstract void activate();

    /** Starts working out the panel's content for the entry; the future gives the result. */
    public abstract CompletableFuture calculate(RestoreAction action) throws QueryException;

    protected abstract String getCalculatingMessage();

    /**
     * Works out the restore conflicts of the entry (the future gives the checked spec); the
     * conflict listeners get the result.
     */
    public CompletableFuture<ConflictsSpec> loadConflicts(RestoreAction action) throws QueryException {
        CompletableFuture<ConflictsSpec> future = calculate(action);
        // Listeners run on the thread that completes the calculation, or on this thread if it is
        // already done, so a listener that touches widgets must get onto the UI thread itself. If
        // the calculation fails, no listener runs. If a listener throws, the later ones are
        // skipped and the returned future fails.
        return future.thenApply(spec -> {
            resultListeners.forEach(listener -> listener.accept(spec));
            return spec;
        });
    }

    /** The listener gets every conflicts check this panel completes. */
    public void addConflictListener(Consumer<ConflictsSpec> listener) {
        resultListeners.add(listener);
    }

    /** Shows the first page again: what was shown may be outdated after a restore or a refresh. */
    public void reloadView() {
        if (operation != null && operation.isRunning()) {
            operation.cancel();
        }
        activate();
        // Refresh listeners run only after activate, so they see the panel already back on its
        // first page.
        refreshListeners.forEach(Runnable::run);
    }

    protected void showPanel(Control panel, StackLayout layout) {
        // A result can arrive after the panel is closed; returning here keeps the code from
        // touching a disposed widget, which SWT would reject.
        if (isDisposed()) {
            return;
        }
        layout.topControl = panel;
        // Both flags make the whole subtree lay out again, so the new top control is sized and
        // shown.
        layout(true, true);
    }

    /**
     * The page shown while calculating: the panel's message above a running progress bar and the
     * time spent so far.
     */
    protected Composite createCalculatingPanel(Composite parent) {
        Composite pane = new Composite(parent, SWT.NONE);
        pane.setLayout(new GridLayout(1, false));
        // This empty label and the one at the end take all the spare height, which centres the
        // message, bar and timer vertically.
        new Label(pane, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Label message = new Label(pane, SWT.WRAP | SWT.CENTER);
        message.setText(getCalculatingMessage());
        message.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        ProgressBar bar = new ProgressBar(pane, SWT.INDETERMINATE);
        bar.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        Label elapsed = new Label(pane, SWT.CENTER);
        elapsed.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(pane, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The elapsed label is filled at once, counting from the last reset.
        progressIndicator.attach(elapsed);
        return pane;
    }

    /** The time spent on the running calculation, counted from the last reset. */
    protected static final class Progress {
        private Label label;
        /**
         * Set when the object is built, so before the first reset the count runs from panel
         * creation.
         */
        private long start = System.currentTimeMillis();
        /**
         * Created once, so every scheduled tick passes the same Runnable object.
         */
        private final Runnable ticker = this::tick;

        void attach(Label label) {
            this.label = label;
            tick();
        }

        /** Starts counting again for a new calculation. */
        public void reset() {
            start = System.currentTimeMillis();
            tick();
        }

        private void tick() {
            // There is nothing to update before attach or after the page is disposed; returning
            // here also ends the timer loop.
            if (label == null || label.isDisposed()) {
                return;
            }
            // Whole seconds, rounded down: 2500 ms gives "2 s".
            long seconds = (System.currentTimeMillis() - start) / 1000;
            label.setText(seconds + " s");
            label.getParent().layout();
            // Reschedules once a second while the label is visible. During the first second it
            // goes on even when the label is hidden, so a label that is not yet shown when
            // attached still starts counting. After that, a hidden label stops the loop until
            // attach or reset calls tick again.
            if (label.isVisible() || seconds == 0) {
                label.getDisplay().timerExec(1000, ticker);
            }
        }
    }
}
