/*
 * Keeps two LIFO stacks of steps. popUndo and popRedo move the top step from one stack to the
 * other and return it, and push clears the redo side. Example: push A, push B, then popUndo gives
 * B; pushing C now drops B, so canRedo turns false.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

/**
 * The history of an undoable action: what was done (undo takes the latest) and what was undone (redo takes the
 * latest); doing something new forgets what was undone.
 *
 * @param <T> what is recorded per step
 */
public class UndoStack<T> {

    /**
     * ArrayDeque rejects null elements, so push(null) throws NullPointerException and no null step
     * is ever recorded.
     */
    private final Deque<T> done = new ArrayDeque<>();
    private final Deque<T> undone = new ArrayDeque<>();

    public void push(T step) {
        done.push(step);
        undone.clear();
    }

    /** The latest step done, now moved to the redo side; empty when there is none. */
    public Optional<T> popUndo() {
        if (done.isEmpty()) {
            return Optional.empty();
        }
        T step = done.pop();
        undone.push(step);
        return Optional.of(step);
    }

    /** The latest step undone, now moved back to the undo side; empty when there is none. */
    public Optional<T> popRedo() {
        if (undone.isEmpty()) {
            return Optional.empty();
        }
        T step = undone.pop();
        done.push(step);
        return Optional.of(step);
    }

    public boolean canUndo() {
        return !done.isEmpty();
    }

    public boolean canRedo() {
        return !undone.isEmpty();
    }
}
