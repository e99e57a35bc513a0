/*
 * Keeps a per-collection count of deletes in progress in a static concurrent map shared by the
 * whole app. begin and end must be called in pairs; a collection counts as busy while its count is
 * above zero.
 */
package t3.history.storage.access.tracking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The collections whose documents are being captured for a delete right now; the collection
 * history refuses to restore, remove or empty entries of such a collection meanwhile.
 */
public final class DeleteTracker {

    private static final Map<String, AtomicInteger> RUNNING = new ConcurrentHashMap<>();

    private DeleteTracker() {
    }

    public static void begin(String collection) {
        RUNNING.computeIfAbsent(collection, c -> new AtomicInteger()).incrementAndGet();
    }

    public static void end(String collection) {
        // Removes the entry when the count drops to zero. For example, begin, begin, end leaves a
        // count of 1, so the collection is still busy. An end without a matching begin finds no
        // entry and does nothing.
        RUNNING.computeIfPresent(collection, (c, count) -> count.decrementAndGet() <= 0 ? null : count);
    }

    public static boolean isDeleteRunning(String collection) {
        AtomicInteger count = RUNNING.get(collection);
        return count != null && count.get() > 0;
    }
}
