/*
 * Maps an owner id to its in-flight futures. register adds a future and removes it again once it
 * completes. cancelRequests takes the owner's whole list out of the map and cancels each future in
 * it.
 */
package t3.eldanex.gui.chatGPT.service;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AI requests in flight, by the id of the panel that sent them, so a panel can cancel its own requests.
 */
public final class RequestRegistry {
    private static final Map<String, List<CompletableFuture<?>>> REQUESTS = new ConcurrentHashMap<>();

    private RequestRegistry() {
    }

    /** Tracks the request until it completes. */
    public static void register(String ownerId, CompletableFuture<?> request) {
        // The list is copy-on-write, so cancelling can iterate over it while completions remove
        // entries.
        List<CompletableFuture<?>> list = REQUESTS.computeIfAbsent(ownerId, k -> new CopyOnWriteArrayList<>());
        list.add(request);
        // This removal also runs on cancel, because cancelling completes the future.
        request.whenComplete((r, e) -> list.remove(request));
    }

    /** Cancels every request of the owner still in flight. */
    public static void cancelRequests(String ownerId) {
        List<CompletableFuture<?>> list = REQUESTS.remove(ownerId);
        if (list != null) {
            list.forEach(request -> request.cancel(true));
        }
    }
}
