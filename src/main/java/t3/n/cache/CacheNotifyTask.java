/*
 * Runs on the notifier's timer to hand batched cache changes to listeners: it snapshots the
 * pending map, gives that same snapshot to each listener, logs a listener's exception so later
 * listeners still run, then clears the delivered entries.
 */
package t3.n.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

class CacheNotifyTask extends TimerTask {

	final CacheUpdateNotifier notifier;

	CacheNotifyTask(CacheUpdateNotifier notifier) {
		this.notifier = notifier;
	}

	@Override
	public void run() {
		Map items;
		synchronized (notifier) {
			// Locking the notifier keeps recordChange out while the copy is made.
			items = new LinkedHashMap<>(notifier.changedItems);
		}
		if (items.isEmpty()) {
			return;
		}
		notifier.listeners.forEach((Consumer<CacheUpdatedListener>) l -> {
			try {
				l.cacheItemsUpdated(items);
			} catch (Exception e) {
				Logger.error(e);
			}
		});
		// keep entries that were changed again while the listeners were notified
		items.forEach((BiConsumer<Object, CacheChangeType>) (o, op) -> {
			if (notifier.changedItems.get(o) == op) {
				notifier.changedItems.remove(o);
			}
		});
	}

}
