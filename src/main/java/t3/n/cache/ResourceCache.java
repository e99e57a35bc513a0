package t3.n.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

import sharing.ContextProvider;
import sharing.FolderPayload;
import sharing.QueryResource;
import sharing.SharedEntity;
import sharing.model.ChangeListener;
import sharing.model.EventBus;
import sharing.model.FolderRepository;
import app.sharing.resource.ResourceRef;

/**
 * Caches the resources of shared folders.
 */
public enum ResourceCache {

	INSTANCE;

	/**
	 * Keyed by resource id hex string only; the folder id is not part of the key.
	 */
	final Map cachedResources = Collections.synchronizedMap(new HashMap());

	private final CacheUpdateNotifier cacheUpdateNotifier = new CacheUpdateNotifier();

	/**
	 * Locks of pending getResource calls, by folder id and resource id.
	 */
	private final Map pendingGetResourceCalls = Collections.synchronizedMap(new HashMap());

	public void setupEventHandler() {
		cacheUpdateNotifier.startNotifying();
		EventBus.INSTANCE.addEventHandler(createNotificationHandler());
	}

	private ChangeListener createNotificationHandler() {
		return new ResourceEventListener(this);
	}

	/**
	 * Returns the given resource with its content, fetching the content
	 * if the cached resource has none.
	 *
	 * @param resRef a resource reference
	 * @return a QueryResource or null
	 */
	public QueryResource ensureResourceContentIsCached(ResourceRef resRef) {
		if (!(resRef instanceof QueryResource)) {
			return null;
		}
		var qRes = (QueryResource) resRef;
		// A resource without a folder but lacking content still goes through the cache lookup
		// below.
		if (qRes.getFolderId() == null && qRes.getContent() != null) {
			// a resource outside any folder that already has its content is returned as is
			return qRes;
		}
		// The folder id may be null and is still part of the key.
		var key = Pair.of(qRes.getFolderId(), qRes.getId().toHexString());
		var lock = new Object();
		// The first caller registers its lock; later callers for the same key wait on it, so they
		// run one at a time and find content fetched by earlier ones.
		synchronized (pendingGetResourceCalls) {
			// handle the case where multiple threads ask for the same resource
			if (pendingGetResourceCalls.containsKey(key)) {
				lock = pendingGetResourceCalls.get(key);
			} else {
				pendingGetResourceCalls.put(key, lock);
			}
		}
		try {
			synchronized (lock) {
				// Reads the cached copy by id rather than the passed object, so content stored by
				// an earlier waiter is seen.
				qRes = getResource(qRes.getId().toHexString());
				if (qRes == null) {
					return null;
				} else if (qRes.getContent() != null) {
					return qRes;
				} else if (qRes.getFolderId() == null) {
					// Cached without content and outside any folder: there is nowhere to fetch
					// content from.
					return null;
				}
				return ensureResourceContentIsCached(qRes.getFolderId(), qRes.getId().toHexString());
			}
		} finally {
			synchronized (pendingGetResourceCalls) {
				pendingGetResourceCalls.remove(key);
			}
		}
	}

	/**
	 * Implements the ensure-cache logic for a resource that exists in a shared folder.
	 */
	final QueryResource ensureResourceContentIsCached(String folderId, String resId) {
		var res = getResource(resId);
		if (res != null && res.getContent() != null) {
			return res;
		}
		// Missing or without content: fetch from the repository; a null result leaves the cache
		// unchanged.
		res = FolderRepository.findResource(folderId, resId);
		if (res != null) {
			cacheResource(res);
		}
		return res;
	}

	/**
	 * Reloads a resource and puts it into the cache.
	 *
	 * @param folderId the folder id that owns the resource
	 * @param resId    the resource identifier
	 * @return a QueryResource object
	 */
	public QueryResource refreshResource(String folderId, String resId) {
		var res = (QueryResource) null;
		// Held so the notify task snapshots either before the removal or after the refetch, never
		// between.
		synchronized (cacheUpdateNotifier) {
			removeResourceFromCache(resId);
			res = ensureResourceContentIsCached(folderId, resId);
		}
		return res;
	}

	/**
	 * Ensures that the contents of the cached resources of the given folder are loaded.
	 *
	 * @param folder   the shared folder
	 * @param provider not used
	 */
	public void ensureResourceContentsAreCached(SharedEntity folder, ContextProvider provider) {
		if (folder == null) {
			return;
		}
		folder.getItems().forEach(resId -> {
			var resource = (QueryResource) null;
			// Items are resource id strings; ids not yet cached are skipped rather than fetched.
			if ((resource = (QueryResource) cachedResources.get(resId)) != null) {
				ensureResourceContentIsCached(resource);
			}
		});
	}

	/**
	 * Remove the resource from the cache
	 *
	 * @param id resource id
	 */
	public void removeResourceFromCache(String id) {
		// An id that was not cached records DELETED against a null key.
		cacheUpdateNotifier.recordChange(cachedResources.remove(id), CacheChangeType.DELETED);
	}

	/**
	 * Add the resources of a shared folder into the cache (does not fetch
	 * resource content).
	 */
	public synchronized void cacheResourcesFromFolder(FolderPayload payload) {
		payload.resources.forEach((Consumer<QueryResource>) this::cacheResource);
	}

	public void cacheResource(QueryResource r) {
		cachedResources.put(r.getId().toHexString(), r);
		cacheUpdateNotifier.recordChange(r, CacheChangeType.CHANGED);
	}

	/**
	 * @param id resource id
	 * @return a cached QueryResource, or null if not available
	 */
	public QueryResource getResource(String id) {
		return (QueryResource) cachedResources.get(id);
	}

	/**
	 * Add a listener to be notified when any cache item has changed
	 *
	 * @param l the listener
	 */
	public void addCacheUpdatedListener(CacheUpdatedListener l) {
		cacheUpdateNotifier.addCacheUpdatedListener(l);
		// Depends on the folder cache's state, not on this cache's own contents.
		if (SharedFolderCache.INSTANCE.isCacheCurrent()) {
			// if the folder cache is current then report all resources as changed
			Map changes = new LinkedHashMap();
			cachedResources.values().forEach(r -> changes.put(r, CacheChangeType.CHANGED));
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
