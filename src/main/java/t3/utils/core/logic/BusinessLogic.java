/*
 * Process-wide registry, reached through getInstance, of task ids whose editor-started work is in
 * progress. notifyStarted records an id, notifyCompleted removes it and only then fires the
 * completion listeners, and isRunning answers queries; null ids are ignored throughout.
 */
package t3.utils.core.logic;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Which tasks (by id) are running work started from their editors; listeners hear when one
 * finishes.
 */
public final class BusinessLogic {

    private static final BusinessLogic INSTANCE = new BusinessLogic();

    private final Set<UUID> running = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write iteration works on a snapshot, so a listener may add or remove listeners while
     * it is being notified.
     */
    private final List<Consumer<UUID>> listeners = new CopyOnWriteArrayList<>();

    private BusinessLogic() {
    }

    public static BusinessLogic getInstance() {
        return INSTANCE;
    }

    public void notifyStarted(UUID id) {
        if (id != null) {
            running.add(id);
        }
    }

    /** The task's work finished (or failed); the listeners are told. */
    public void notifyCompleted(UUID id) {
        // remove returns false for an id that isn't marked running, so a repeated or unmatched
        // completion notifies no one.
        if (id != null && running.remove(id)) {
            listeners.forEach(listener -> listener.accept(id));
        }
    }

    public boolean isRunning(UUID id) {
        return id != null && running.contains(id);
    }

    public void addCompletionListener(Consumer<UUID> listener) {
        listeners.add(listener);
    }

    public void removeCompletionListener(Consumer<UUID> listener) {
        listeners.remove(listener);
    }
}
