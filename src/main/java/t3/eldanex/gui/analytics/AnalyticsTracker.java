/*
 * Logs each tracked event together with a running count per event name, kept in a concurrent map
 * for as long as the tracker lives.
 */
package t3.eldanex.gui.analytics;

import org.pmw.tinylog.Logger;

/**
 * Records analytics events of the update dialogs (e.g. a started update download) in the
 * application log, with the number of times each was tracked in this session.
 */
public class AnalyticsTracker {

    private final java.util.Map<String, Integer> counts = new java.util.concurrent.ConcurrentHashMap<>();

    public void track(CopyMode event) {
        // merge stores 1 on the first call for a name and adds 1 on each later call, returning the
        // new total, so the third "update_download_started" is logged as #3.
        int count = counts.merge(event.getName(), 1, Integer::sum);
        Logger.info("Analytics: {} (#{})", event.getName(), count);
    }
}
