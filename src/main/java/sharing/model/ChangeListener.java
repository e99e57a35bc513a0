/*
 * Callback set for EventBus.dispatch: each notification type string maps to one method here, and
 * events from the polling loop arrive on its daemon thread.
 */
package sharing.model;

/**
 * Receives Team Sharing notifications from the {@link EventBus}. Every method does nothing unless
 * overridden. The bus calls the general method of each kind (onNodeChanged, onResourceChanged,
 * onEntityChanged); by default these pass the event on to the specific one (onCacheOutdated,
 * onFolderChanged, onFolderEvent), so a listener overrides whichever fits and gets each event once.
 */
public interface ChangeListener {

    /** Cached shared data may be outdated (e.g. after the connection was lost). */
    default void onNodeChanged(SharedNode node) {
        // Overriding this method replaces the forwarding, so onCacheOutdated then runs only if the
        // override calls it; the same holds for the two other general methods.
        onCacheOutdated(node);
    }

    default void onCacheOutdated(SharedNode node) {
    }

    default void onCacheReset(CacheResetEvent event) {
    }

    default void onEntryChanged(EntryChangeEvent event) {
    }

    /** A shared folder was created, changed or deleted. */
    default void onResourceChanged(ResourceBase resource) {
        onFolderChanged(resource);
    }

    default void onFolderChanged(ResourceBase event) {
    }

    /** A resource of a shared folder was added, changed or removed. */
    default void onEntityChanged(FolderChangeEvent event) {
        onFolderEvent(event);
    }

    default void onFolderEvent(FolderChangeEvent event) {
    }

    /**
     * Called directly, with no general method in front, as are the cache-reset, invitation, item,
     * file and sync callbacks.
     */
    default void onStateChanged(StateChangeEvent event) {
    }

    default void onItemChanged(ResourceItem item) {
    }

    default void onFileChanged(SharedFile file) {
    }

    default void onSyncEvent(SyncEvent event) {
    }
}
