/*
 * Holds the change listeners of an editor model and hands each fired item to them in turn;
 * subclasses call fire after they change.
 */
package t3.eldanex.gui.editors;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

/**
 * Base of the models behind editor dialogs and panels: the views of one model listen to it and are told,
 * with an event item, when it changed.
 */
public abstract class EditorModelBase {

    /**
     * Duplicates are kept, so a listener added twice is called twice, and removeListener drops one
     * occurrence per call.
     */
    private final List<Consumer<Object>> listeners = new ArrayList<>();

    public void addListener(Consumer<Object> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<Object> listener) {
        listeners.remove(listener);
    }

    /** Tells every listener, in the order they were added; a failing listener does not stop the others. */
    protected void fire(Object item) {
        // Iterates a copy, so a listener that adds or removes listeners while it is being called
        // does not disturb this pass.
        for (Consumer<Object> listener : new ArrayList<>(listeners)) {
            try {
                listener.accept(item);
            } catch (RuntimeException e) {
                Logger.error(e, "Editor model listener failed on " + item);
            }
        }
    }
}
