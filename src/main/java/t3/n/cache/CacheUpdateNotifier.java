package t3.n.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class CacheUpdateNotifier {

	/**
	 * Insertion ordered: a re-recorded item keeps its first position but takes the latest op.
	 */
	final Map changedItems = Collections.synchronizedMap(new LinkedHashMap());

	final List listeners = new ArrayList();

	private final Timer timer = new Timer(true);

	public void addCacheUpdatedListener(CacheUpdatedListener l) {
		listeners.add(l);
	}

	public void removeCacheUpdatedListener(CacheUpdatedListener l) {
		listeners.remove(l);
	}

	/**
	 * Records that an item has been updated in the cache.
	 * The change will not be passed on until it is processed by {@link CacheNotifyTask}.
	 */
	public synchronized void recordChange(Object res, CacheChangeType op) {
		changedItems.put(res, op);
	}

	/**
	 * Activates the notifier.
	 */
	public void startNotifying() {
		var task = new CacheNotifyTask(this);
		// First run after 500 ms, then every 500 ms, on a daemon thread; each call schedules
		// another task.
		timer.schedule(task, 500, 500);
	}

}
