/*
 * Keeps ResourceCache in step with change events. A cache reset drops every cached resource, and a
 * deleted folder drops the resources whose folder id matches. A resource event adds, reloads or
 * removes one resource and also updates the item lists of its cached folder. Removals go through
 * removeResourceFromCache, so listeners receive a DELETED notice.
 */
package t3.n.cache;

import java.util.HashSet;
import java.util.Map;

import sharing.QueryResource;
import sharing.model.CacheResetEvent;
import sharing.model.ChangeListener;
import sharing.model.FolderChangeEvent;
import sharing.model.ResourceBase;
import sharing.model.ResourceChangeType;

class ResourceEventListener implements ChangeListener {

	final ResourceCache cache;

	ResourceEventListener(ResourceCache cache) {
		this.cache = cache;
	}

	@Override
	public void onCacheReset(CacheResetEvent resetEvent) {
		// remove only those resources that exist as of the reset event
		new HashSet<String>(cache.cachedResources.keySet())
				.forEach(id -> cache.removeResourceFromCache(id));
	}

	@Override
	public void onFolderChanged(ResourceBase event) {
		if (event.getChangeType() == ResourceChangeType.DELETED) {
			synchronized (this) {
				// The ids are gathered into a list before any removal, so the synchronized map is
				// not changed while it is being streamed.
				for (var id : ((Map<String, QueryResource>) cache.cachedResources).entrySet().stream()
						.filter(entry -> entry.getValue().getFolderId()
								.equals(event.getFolderId()))
						.map(Map.Entry::getKey).toList()) {
					cache.removeResourceFromCache(id);
				}
			}
		}
	}

	@Override
	public void onFolderEvent(FolderChangeEvent event) {
		// events for folders that are not in the cache are ignored
		var sharedFolder = SharedFolderCache.INSTANCE.getSharedFolder(event.getFolderId());
		if (sharedFolder == null) {
			return;
		}

		if (event.getChangeType() == ResourceChangeType.NEW) {
			sharedFolder.forEachItem(list -> {
				// The id is added only if it is absent, so a repeated NEW event leaves no
				// duplicate in any item list.
				if (!list.contains(event.getResourceId())) {
					list.add(event.getResourceId());
				}
			});
			// load the resource contents
			if (cache.getResource(event.getResourceId()) == null) {
				cache.ensureResourceContentIsCached(event.getFolderId(), event.getResourceId());
			}
		} else if (event.getChangeType() == ResourceChangeType.CHANGED) {
			cache.refreshResource(event.getFolderId(), event.getResourceId());
		} else if (event.getChangeType() == ResourceChangeType.DELETED) {
			sharedFolder.forEachItem(list -> list.remove(event.getResourceId()));
			cache.removeResourceFromCache(event.getResourceId());
		}
	}

}
