/*
 * Process-wide singleton that maps event names to listener lists. subscribe adds to the list for a
 * name; post calls that name's listeners on the posting thread, in subscription order. unsubscribe
 * removes one registration.
 */
package t3.utils.gui.preferences;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

/**
 * Named events raised by the preference pages while the user edits them (e.g.
 * "onSessionRestoreEnabled" with the changed option), delivered to the listeners of that name.
 */
public final class ScriptEventBus {

    private static final ScriptEventBus INSTANCE = new ScriptEventBus();

    /**
     * A concurrent map with copy-on-write lists lets threads subscribe and post at the same time;
     * post iterates a snapshot, so a listener may unsubscribe itself during delivery.
     */
    private final Map<String, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    private ScriptEventBus() {
    }

    public static ScriptEventBus getInstance() {
        return INSTANCE;
    }

    public void subscribe(String event, Consumer<Object> listener) {
        // The same listener added twice is called twice per post.
        listeners.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unsubscribe(String event, Consumer<Object> listener) {
        List<Consumer<Object>> list = listeners.get(event);
        if (list != null) {
            // Removes one occurrence; an emptied list stays in the map.
            list.remove(listener);
        }
    }

    /** Calls the listeners of the event with the payload; a failing listener is logged. */
    public void post(String event, Object payload) {
        // An unknown name delivers nothing; only RuntimeExceptions are caught, so an Error stops
        // delivery to the remaining listeners.
        for (Consumer<Object> listener : listeners.getOrDefault(event, List.of())) {
            try {
                listener.accept(payload);
            } catch (RuntimeException e) {
                Logger.error(e, "Listener of {} failed", event);
            }
        }
    }
}
