/*
 * Singleton that keeps a concurrent set of folder ids marked as changed. The set is filled by an
 * event handler registered once on the team-sharing event bus. It is emptied by markSeen, by
 * deletion events or by a cache reset. isChanged reports nothing until setupEventHandler has been
 * called.
 */
package t3.sharing.tracking;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import sharing.model.CacheResetEvent;
import sharing.model.ChangeListener;
import sharing.model.EventBus;
import sharing.model.ResourceBase;
import sharing.model.SharedNode;

/**
 * Remembers which shared folders changed (new or changed items) since the user last looked at
 * them, from the team-sharing change events.
 */
public final class ChangeTracker {

    public static final ChangeTracker INSTANCE = new ChangeTracker();

    private final Set<String> changedFolders = ConcurrentHashMap.newKeySet();
    /**
     * Read and written only under the instance lock in setupEventHandler.
     */
    private boolean handlerSet;

    private ChangeTracker() {
    }

    /**
     * Starts following the change events; runs once.
     */
    public synchronized void setupEventHandler() {
        // Repeat calls return early, so only one handler is ever added to the bus.
        if (handlerSet) {
            return;
        }
        handlerSet = true;
        EventBus.INSTANCE.addEventHandler(new ChangeListener() {
            @Override
            public void onCacheOutdated(SharedNode node) {
            }

            @Override
            public void onCacheReset(CacheResetEvent resetEvent) {
                // A reset forgets every marker, so no folder shows as changed afterwards.
                changedFolders.clear();
            }

            @Override
            public void onFolderChanged(ResourceBase event) {
                switch (event.getChangeType()) {
                    // Adding an id already present changes nothing, so a folder changed several
                    // times needs only one markSeen. A deleted folder's marker is dropped.
                    case NEW, CHANGED -> changedFolders.add(event.getFolderId());
                    case DELETED -> changedFolders.remove(event.getFolderId());
                    // Any other change type leaves the set as it is.
                    default -> {
                    }
                }
            }
        });
    }

    /**
     * True when the folder changed since {@link #markSeen(String)} was last called for it.
     */
    public boolean isChanged(String folderId) {
        return changedFolders.contains(folderId);
    }

    public void markSeen(String folderId) {
        // Removing an id that isn't marked has no effect.
        changedFolders.remove(folderId);
    }
}
