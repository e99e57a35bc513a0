/*
 * Singleton that, for either kind of request, marks the shared folder cache outdated and reloads
 * it on a background thread, then passes the kind to every registered listener. Both kinds do the
 * same reload and differ only in the kind the listeners receive.
 */
package t3.sharing.team;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.n.cache.SharedFolderCache;

/**
 * Asks the sharing service what others shared with the user (invitations to shared folders, and
 * resources shared directly, "quick shares") and tells the registered listeners, which show them
 * (the My Resources pane, notifications). The requests run off the UI thread.
 */
public final class SharingNotifier {

    public static final SharingNotifier INSTANCE = new SharingNotifier();

    /** What a notification is about. */
    public enum Kind {
        INVITATIONS,
        QUICK_SHARES
    }

    /**
     * Copy-on-write, so listeners can be added or removed while a background notification iterates
     * over them.
     */
    private final List<Consumer<Kind>> listeners = new CopyOnWriteArrayList<>();

    private SharingNotifier() {
    }

    public void addListener(Consumer<Kind> listener) {
        listeners.add(listener);
    }

    public void removeListener(Consumer<Kind> listener) {
        listeners.remove(listener);
    }

    /** Reads the shared folders again (invitations become folders once accepted) and notifies. */
    public void retrieveInvitationsAndNotify() {
        retrieve(Kind.INVITATIONS);
    }

    /** Reads the resources shared with the user again and notifies. */
    public void retrieveQuickSharesAndNotify() {
        retrieve(Kind.QUICK_SHARES);
    }

    private void retrieve(Kind kind) {
        // Runs on CompletableFuture's default async executor. The method returns at once and gives
        // callers nothing to wait on.
        CompletableFuture.runAsync(() -> {
            SharedFolderCache.INSTANCE.setCacheOutdated();
            SharedFolderCache.INSTANCE.getSharedFolders();
        }).whenComplete((result, error) -> {
            if (error != null) {
                // On failure no listener is told, and the kind appears in the log by its enum
                // name.
                Logger.warn(error, "Retrieving {} failed", kind);
                return;
            }
            // Listeners run on the thread that completed the reload, or on the calling thread if
            // it had already finished, not necessarily on the UI thread.
            listeners.forEach(listener -> listener.accept(kind));
        });
    }
}
