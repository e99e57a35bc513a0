/*
 * Shows an OperationsModel in a JFace tree and turns selection changes into OperationListener
 * calls. The model sends refresh calls from any thread; runOnUi runs them on the display thread,
 * either directly or through asyncExec, and drops them once the widget is disposed. The content
 * provider reads the model directly, lists only top-level operations and asks each operation for
 * its children. The active field remembers the selected operation, so each refresh can tell
 * listeners to redraw it and each selection change can deactivate the old operation before
 * activating the new one.
 */
package t3.utils.operations.view;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import t3.utils.operations.Operation;
import t3.utils.operations.OperationListener;
import t3.utils.operations.OperationsModel;

/**
 * The tree of the Operations pane: the model's operations (newest at the bottom) with their
 * child operations, each showing its title, state and progress. Follows the model from any thread;
 * the tree is updated on the UI thread.
 */
public class OperationsTree extends Composite {

    private final OperationsModel model;
    private final TreeViewer viewer;
    private final List<Runnable> refreshCallbacks = new CopyOnWriteArrayList<>();
    private final List<OperationListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written and read only on the UI thread, in the selection handler and after refreshes.
     */
    private Operation active;

    public OperationsTree(Composite parent, OperationsModel model) {
        super(parent, SWT.NONE);
        this.model = model;
        setLayout(new FillLayout());
        viewer = new TreeViewer(this, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.setContentProvider(new ContentProvider());
        viewer.setLabelProvider(new OperationLabelProvider());
        // The content provider ignores this input and reads the model field instead; setting the
        // input makes JFace load the first rows.
        viewer.setInput(model);
        viewer.addSelectionChangedListener(event -> onSelectionChanged());
    }

    public TreeViewer getViewer() {
        return viewer;
    }

    public OperationsModel getModel() {
        return model;
    }

    /** The selected operation, or null. */
    public Operation getSelected() {
        if (viewer.getControl().isDisposed()) {
            return null;
        }
        // The tree allows only a single selection, so the first element is the whole selection.
        Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        return element instanceof Operation operation ? operation : null;
    }

    /** The newest operation listed, or null. */
    public Operation getLastOperation() {
        Operation last = null;
        // The model lists operations newest last, so the last accepted entry is the newest
        // top-level operation.
        for (Operation operation : model.getOperations()) {
            if (accepts(operation)) {
                last = operation;
            }
        }
        return last;
    }

    public boolean isEmpty() {
        return model.getOperations().stream().noneMatch(this::accepts);
    }

    /** Top-level operations are listed; child operations show under their parent. */
    public boolean accepts(Operation operation) {
        // Rejects null; child operations are reached only through their parent's row.
        return operation != null && operation.getParent() == null;
    }

    /** Removes the finished operations; running ones stay. */
    public void clear() {
        model.removeFinished();
    }

    public void addListener(OperationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(OperationListener listener) {
        listeners.remove(listener);
    }

    /** Runs after every refresh of the tree. */
    public void addRefreshCallback(Runnable callback) {
        refreshCallbacks.add(callback);
    }

    /** Called when the selection changes to nothing. */
    public void addSelectionClearedListener(ISelectionChangedListener listener) {
        // Wraps the listener so it sees only selection events in which nothing is selected.
        viewer.addSelectionChangedListener(event -> {
            if (event.getSelection().isEmpty()) {
                listener.selectionChanged(event);
            }
        });
    }

    /** Re-reads the whole list. Safe from any thread. */
    public void refresh() {
        runOnUi(() -> {
            viewer.refresh();
            afterRefresh(null);
        });
    }

    /** Re-reads one operation. Safe from any thread. */
    public void refresh(Operation operation) {
        runOnUi(() -> {
            // Passing true also updates the labels of the operation's child rows.
            viewer.refresh(operation, true);
            afterRefresh(operation);
        });
    }

    private void afterRefresh(Operation operation) {
        // A full refresh (null) or a refresh of the active row tells listeners to refresh it. When
        // the active operation is a child, its changes arrive as refreshes of the top-level row
        // and do not match here.
        if (active != null && (operation == null || operation == active)) {
            listeners.forEach(l -> l.onRefresh(active));
        }
        refreshCallbacks.forEach(Runnable::run);
    }

    private void onSelectionChanged() {
        Operation selected = getSelected();
        // An unchanged selection, such as one reported again after a refresh, calls no listener.
        if (selected == active) {
            return;
        }
        if (active != null) {
            Operation previous = active;
            listeners.forEach(l -> l.onDeactivated(previous));
        }
        active = selected;
        if (selected != null) {
            listeners.forEach(l -> l.onActivated(selected));
        } else {
            // When nothing is selected, listeners only get the chance to update their tool items.
            listeners.forEach(OperationListener::updateToolItems);
        }
    }

    private void runOnUi(Runnable action) {
        if (isDisposed()) {
            return;
        }
        if (getDisplay().getThread() == Thread.currentThread()) {
            if (!viewer.getControl().isDisposed()) {
                action.run();
            }
        } else {
            // Off the UI thread the action is queued; the disposal checks are repeated because the
            // widget may be disposed before the action runs.
            getDisplay().asyncExec(() -> {
                if (!isDisposed() && !viewer.getControl().isDisposed()) {
                    action.run();
                }
            });
        }
    }

    private final class ContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // Only top-level operations become root rows, in model order.
            return model.getOperations().stream().filter(OperationsTree.this::accepts).toArray();
        }

        @Override
        public Object[] getChildren(Object element) {
            // Elements that are not operations get an empty array of children.
            return element instanceof Operation operation ? operation.getChildren().toArray() : new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            return element instanceof Operation operation ? operation.getParent() : null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return element instanceof Operation operation && !operation.getChildren().isEmpty();
        }
    }

    /** "Title - subtitle  [state]" with the percentage while running. */
    static final class OperationLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            if (!(element instanceof Operation operation)) {
                return String.valueOf(element);
            }
            // String.valueOf turns a null title into the text "null" instead of throwing.
            StringBuilder text = new StringBuilder(String.valueOf(operation.getTitle()));
            if (operation.getSubtitle() != null && !operation.getSubtitle().isEmpty()) {
                text.append(" - ").append(operation.getSubtitle());
            }
            // For example, title Export, subtitle users and a running operation at 40% give
            // "Export - users  [40%]".
            text.append("  [").append(stateText(operation)).append(']');
            return text.toString();
        }

        static String stateText(Operation operation) {
            // A switch expression must cover every JobStatus constant, so a new constant stops
            // this from compiling until it gets a text here.
            return switch (operation.getStatus()) {
                case QUEUED -> "Waiting";
                // When the total is unknown (percentage -1), a running operation shows "Running".
                case RUNNING -> operation.getPercentage() >= 0 ? operation.getPercentage() + "%" : "Running";
                case DONE -> "Done";
                case FAILED -> "Failed";
                case CANCELLED -> "Cancelled";
            };
        }
    }
}
