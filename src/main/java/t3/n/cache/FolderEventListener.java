package t3.n.cache;

import java.util.HashSet;

import sharing.model.ChangeListener;
import sharing.model.CacheResetEvent;
import sharing.model.ResourceBase;
import sharing.model.SharedNode;

/**
 * Maintains the folder cache in response to change events.
 */
class FolderEventListener implements ChangeListener {

	final SharedFolderCache cache;

	FolderEventListener(SharedFolderCache cache) {
		this.cache = cache;
	}

	@Override
	public void onCacheOutdated(SharedNode node) {
		cache.setCacheOutdated();
		// Reloads at once only when the team sharing flag is on; otherwise the cache stays empty
		// and outdated until a later call finds the flag on.
		cache.getSharedFolders(); // ensure the cache is reloaded ASAP in case it is holding old data
	}

	@Override
	public void onCacheReset(CacheResetEvent resetEvent) {
		// remove only those folders that exist as of the reset event
		new HashSet<String>(cache.cachedFolders.keySet())
				.forEach(id -> cache.removeFolderFromCache(id));
	}

	/**
	 * Reloads or removes the given folder.
	 */
	@Override
	public void onFolderChanged(ResourceBase event) {
		// NEW and CHANGED both drop and refetch the folder; other change types are ignored.
		switch (event.getChangeType()) {
			case NEW, CHANGED -> cache.refreshFolder(event.getFolderId());
			case DELETED -> cache.removeFolderFromCache(event.getFolderId());
			default -> {}
		}
	}

}
