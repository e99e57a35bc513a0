package t3.n.cache;

import java.util.Map;

/**
 * Reacts to updates performed to a cache. They can be changed or deleted items.
 */
@FunctionalInterface
public interface CacheUpdatedListener {

	/**
	 * @param items a map of the resources or folders that have been updated, along with the operation type
	 */
	void cacheItemsUpdated(Map items);

}
