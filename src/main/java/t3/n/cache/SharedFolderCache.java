package t3.n.cache;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

import sharing.FolderPayload;
import sharing.SharedEntity;
import sharing.model.ChangeListener;
import sharing.model.EventBus;
import sharing.model.FolderRepository;
import app.utils.FeatureFlag;

/**
 * Maintains a cache of shared folders.
 * The resources of cached folders are passed on to {@link ResourceCache}.
 * <br />
 * The cache is kept current by listening to change events.
 */
public enum SharedFolderCache {

	INSTANCE;

	/**
	 * Keys are ObjectId hex strings; folderUUIDs maps the name-based UUID of the id bytes to the
	 * same hex string.
	 */
	final Map cachedFolders = new LinkedHashMap(); // folder id -> folder

	private final Map folderUUIDs = new LinkedHashMap(); // folder UUID -> id

	/**
	 * Starts as current, so nothing is loaded until setCacheOutdated is called.
	 */
	private boolean cacheIsCurrent = true;

	private final CacheUpdateNotifier cacheUpdateNotifier = new CacheUpdateNotifier();

	public void setupEventHandler() {
		// start the timer that notifies listeners of changes
		cacheUpdateNotifier.startNotifying();

		EventBus.INSTANCE.addEventHandler(createNotificationHandler());
	}

	/**
	 * A ChangeListener implementation for the shared folder cache.
	 *
	 * @return a new listener instance
	 */
	private ChangeListener createNotificationHandler() {
		return new FolderEventListener(this);
	}

	public boolean isCacheCurrent() {
		return cacheIsCurrent;
	}

	/**
	 * Flags the cache as being outdated and will need a refresh.
	 */
	public void setCacheOutdated() {
		cacheIsCurrent = false;
		synchronized (cacheUpdateNotifier) {
			// Iterates a copy because removal mutates the map; the lock keeps the notify task from
			// taking a snapshot in the middle.
			new HashSet<String>(cachedFolders.keySet()).forEach(this::removeFolderFromCache);
		}
	}

	/**
	 * Reloads the given folder.
	 */
	final void refreshFolder(String folderId) {
		synchronized (cacheUpdateNotifier) {
			removeFolderFromCache(folderId);
			fetchFolder(folderId);
		}
	}

	final void removeFolderFromCache(String folderId) {
		// Must derive the UUID exactly as putFolderIntoCache does; a string that is not a valid
		// ObjectId throws here.
		folderUUIDs.remove(UUID.nameUUIDFromBytes(new ObjectId(folderId).toByteArray()));
		// An id that was not cached removes nothing, and DELETED is recorded against a null key.
		cacheUpdateNotifier.recordChange(cachedFolders.remove(folderId), CacheChangeType.DELETED);
	}

	/**
	 * @param folderUUID a UUID name for the shared folder
	 * @return the SharedFolder or null if not found
	 */
	public SharedEntity getSharedFolder(UUID folderUUID) {
		// An unknown UUID yields a null id, which finds nothing and returns null.
		return getSharedFolder((String) folderUUIDs.get(folderUUID));
	}

	/**
	 * @param folderId the MongoDB id of the shared folder
	 * @return the SharedFolder or null if not found
	 */
	public SharedEntity getSharedFolder(String folderId) {
		if (!cacheIsCurrent) {
			getSharedFolders();
		}
		return (SharedEntity) cachedFolders.get(folderId);
	}

	/**
	 * Fetches a folder and puts it into the cache.
	 *
	 * @param folderId the MongoDB folder id to fetch
	 * @return the fetched SharedFolder, or null if not found
	 */
	private SharedEntity fetchFolder(String folderId) {
		FolderPayload folderPayload = FolderRepository.findFolder(folderId);
		if (folderPayload == null) {
			return null;
		}
		putFolderIntoCache(folderPayload);
		return folderPayload.folder;
	}

	/**
	 * Obtains the list of shared folders.
	 * <br />
	 * The listing does not include the contents of the folders,
	 * but the contents will be cached.
	 *
	 * @return the list of shared folders
	 */
	public List getSharedFolders() {
		// Both maps are cleared without recording DELETED for dropped folders; only the reloaded
		// folders are recorded as CHANGED.
		synchronized (cacheUpdateNotifier) {
			if (!cacheIsCurrent && FeatureFlag.TEAM_SHARING.isEnabled()) {
				cachedFolders.clear();
				folderUUIDs.clear();
				FolderRepository.getSharedFolders().forEach(this::putFolderIntoCache);
				cacheIsCurrent = true;
			}
			// Returns a new list sorted by folder id, so changes to it do not touch the cache.
			return (List) cachedFolders.values().stream()
					.sorted(Comparator.comparing(SharedEntity::getId)).collect(Collectors.toList());
		}
	}

	private void putFolderIntoCache(FolderPayload folderPayload) {
		if (folderPayload.folder != null) {
			var folderId = folderPayload.folder.getId();
			folderUUIDs.put(UUID.nameUUIDFromBytes(folderId.toByteArray()), folderId.toHexString());
			cachedFolders.put(folderId.toHexString(), folderPayload.folder);
			ResourceCache.INSTANCE.cacheResourcesFromFolder(folderPayload);
			cacheUpdateNotifier.recordChange(folderPayload.folder, CacheChangeType.CHANGED);
		}
	}

	/**
	 * Add a listener to be notified when any item in the cache has changed.
	 *
	 * @param l the listener
	 */
	public void addCacheUpdatedListener(CacheUpdatedListener l) {
		cacheUpdateNotifier.addCacheUpdatedListener(l);
		// When outdated, the new listener gets nothing now and learns of folders through the
		// notifier.
		if (cacheIsCurrent) {
			// if the cache is current then report all folders as changed
			Map changes = new LinkedHashMap();
			for (Iterator itr = getSharedFolders().iterator(); itr.hasNext();)
				changes.put(itr.next(), CacheChangeType.CHANGED);
			l.cacheItemsUpdated(changes);
		}
	}

	/**
	 * Remove the given listener.
	 *
	 * @param l the listener to remove
	 */
	public void removeCacheUpdatedListener(CacheUpdatedListener l) {
		cacheUpdateNotifier.removeCacheUpdatedListener(l);
	}

}
