/*
 * Keeps the window's list of top-level operations and passes every change on to two kinds of
 * listener and to the attached OperationsTree views. Operations call back into fireUpdated when
 * their state changes, while add and remove fire the creation and deletion events themselves. All
 * lists are copy-on-write, so listeners can register or unregister during a notification and
 * workers on other threads can report at any time.
 */
package t3.utils.operations;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.utils.model.ModelEvent;
import t3.utils.operations.view.OperationsTree;

/**
 * The background operations of the window, newest last. Started operations are handed to the
 * executor, which runs their payload. Listeners and the attached tree views are told about every
 * change; onChanged follows a removal, after which nothing is selected.
 */
public class OperationsModel {

    /**
     * Called with each operation passed to start; the model never runs a payload itself.
     */
    private final Consumer<Operation> executor;
    private final List<Operation> operations = new CopyOnWriteArrayList<>();
    private final List<ModelListener> listeners = new CopyOnWriteArrayList<>();
    private final List<t3.utils.model.ModelListener> modelListeners = new CopyOnWriteArrayList<>();
    private final List<OperationsTree> views = new CopyOnWriteArrayList<>();

    public OperationsModel(Consumer<Operation> executor) {
        this.executor = executor;
    }

    public void addListener(ModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ModelListener listener) {
        listeners.remove(listener);
    }

    public void addListener(t3.utils.model.ModelListener listener) {
        modelListeners.add(listener);
    }

    public void removeListener(t3.utils.model.ModelListener listener) {
        modelListeners.remove(listener);
    }

    /** Shows the model in the tree; the view is dropped once it is disposed. */
    public void addView(OperationsTree view) {
        views.add(view);
        // Dropping the view on disposal stops refreshes from being sent to a disposed widget.
        view.addDisposeListener(e -> views.remove(view));
        view.refresh();
    }

    /** Lists the operation without running it (its work runs elsewhere and reports itself). */
    public void add(Operation operation) {
        // Attached before listing and notifying, so changes made inside listener callbacks already
        // reach this model.
        operation.setModel(this);
        operations.add(operation);
        listeners.forEach(l -> l.onAdded(operation));
        modelListeners.forEach(l -> l.onCreated(new ModelEvent(this, operation)));
        views.forEach(OperationsTree::refresh);
    }

    /** Lists the operation and hands it to the executor, which runs its payload. */
    public void start(Operation operation) {
        // Listed first, so an operation whose executor throws still appears, marked as failed.
        add(operation);
        try {
            executor.accept(operation);
        } catch (RuntimeException e) {
            Logger.error(e, "Unable to start operation {}", operation.getTitle());
            operation.fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    public void remove(Operation operation) {
        // Nothing fires when the operation is not listed, so a second removal notifies no one.
        if (operations.remove(operation)) {
            listeners.forEach(l -> l.onRemoved(operation));
            modelListeners.forEach(l -> l.onDeleted(new ModelEvent(this, operation)));
            fireChanged();
        }
    }

    /** Removes every finished operation; running ones stay. */
    public void removeFinished() {
        // Iterates over a copy taken up front, because remove changes the list during the loop.
        for (Operation operation : new ArrayList<>(operations)) {
            if (operation.isFinished()) {
                remove(operation);
            }
        }
    }

    public List<Operation> getOperations() {
        // Returns a copy, so callers cannot change the model's list.
        return new ArrayList<>(operations);
    }

    public boolean isEmpty() {
        return operations.isEmpty();
    }

    void fireUpdated(Operation operation) {
        // Called by Operation.changed with the top-level operation; each view refreshes just that
        // row and its children.
        listeners.forEach(l -> l.onUpdated(operation));
        modelListeners.forEach(l -> l.onUpdated(new ModelEvent(this, operation)));
        views.forEach(view -> view.refresh(operation));
    }

    private void fireChanged() {
        listeners.forEach(ModelListener::onChanged);
        // Views reload the whole list, because a row has disappeared.
        views.forEach(OperationsTree::refresh);
    }
}
