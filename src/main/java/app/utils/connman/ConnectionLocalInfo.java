/*
 * Keeps string properties per resource id in memory and persists them to a settings file in the
 * roaming directory. The file is loaded lazily on the first get, set or remove, and each of these
 * calls stamps the resource's last_seen time. A change that alters a value wakes a background
 * thread. That thread writes the whole map and leaves out resources not seen for more than 90
 * days.
 */
package app.utils.connman;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import app.utils.AppDirectories;
import app.utils.NamedThread;
import app.utils.SettingsStore;

@SuppressWarnings("squid:S3740")
public enum ConnectionLocalInfo {
    /**
     * The single constant gives one shared instance, and its constructor starts the saver thread.
     */
    INSTANCE;

    private static final int FILE_VERSION = 1;
    private static final String VERSION_KEY = "VERSION";
    private static final String INFO_KEY = "INFO";
    private static final String FILE_NAME = "resources-info.local";  //$NON-NLS-1$
    private static final String LAST_SEEN_KEY = "last_seen"; //$NON-NLS-1$

    /**
     * Both the outer and the inner maps are synchronized maps. The outer map's monitor also guards
     * saveRequested and the wait/notify hand-off.
     */
    private final Map<String, Map<String, String>> resourcesInfo = Collections.synchronizedMap(new HashMap<>());
    private final AtomicBoolean resourcesInfoLoaded = new AtomicBoolean(false);
    /** Guarded by the resourcesInfo monitor; set when a save is pending. */
    private boolean saveRequested = false;

    ConnectionLocalInfo() {
        // The saver thread sleeps until notified, then writes the whole map. A notify that arrives
        // while no thread is waiting is kept as a pending request in saveRequested.
        NamedThread saveDelayed = new NamedThread(() -> {
            while (true) {
                try {
                    synchronized (resourcesInfo) {
                        // Looping on the flag covers spurious wakeups and a notify that arrived
                        // before the thread began waiting.
                        while (!saveRequested) {
                            resourcesInfo.wait();
                        }
                        // The flag is cleared before the save runs outside the lock. A request
                        // made during a save therefore causes one more save, and several requests
                        // made before wakeup merge into one.
                        saveRequested = false;
                    }
                    saveResourcesInfo();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
        }, "ConnectionLocalInfo::saveResourcesInfo");  //$NON-NLS-1$
        saveDelayed.start();
    }

    private Map<String, String> getResourceProperties(String resourceId) {
        return resourcesInfo.computeIfAbsent(resourceId, s -> Collections.synchronizedMap(new HashMap<>()));
    }

    public void setProperty(String resourceId, String key, String value) {
        loadSharedResourcesSettings();
        updateLastSeen(resourceId);
        // put returns the previous value, so a save is requested only when the value really
        // changes. A last_seen update alone never requests a save; it is written with the next
        // one.
        if (!Objects.equals(getResourceProperties(resourceId).put(key, value), value)) {
            triggerSaveResourcesInfo();
        }
    }

    public void removeProperty(String resourceId, String key) {
        loadSharedResourcesSettings();
        updateLastSeen(resourceId);
        if (getResourceProperties(resourceId).remove(key) != null) {
            triggerSaveResourcesInfo();
        }
    }

    public String getProperty(String resourceId, String key) {
        loadSharedResourcesSettings();
        updateLastSeen(resourceId);
        return getResourceProperties(resourceId).get(key);
    }

    private void updateLastSeen(String resourceId) {
        getResourceProperties(resourceId).put(LAST_SEEN_KEY, Instant.now().toString());
    }

    @SuppressWarnings("unchecked")
    private synchronized void loadSharedResourcesSettings() {
        // The method is synchronized on the enum instance, so concurrent first callers load the
        // file only once.
        if (resourcesInfoLoaded.get()) {
            return;
        }
        Map<String, Object> data = SettingsStore.getInstance().load(getResourcesInfoFile());
        if (data != null && data.containsKey(INFO_KEY)) {
            Object resourcesInfoObject = data.get(INFO_KEY);
            if (resourcesInfoObject instanceof Map) {
                ((Map<String, Object>) resourcesInfoObject).forEach((key, v) -> resourcesInfo.put(key, Collections.synchronizedMap((Map<String, String>) v)));
            }
        }
        // The flag is set even when the file is absent or lacks an INFO entry, so the file is not
        // read again.
        resourcesInfoLoaded.set(true);
    }

    private void triggerSaveResourcesInfo() {
        synchronized (resourcesInfo) {
            saveRequested = true;
            resourcesInfo.notify();
        }
    }

    private void saveResourcesInfo() {
        Map<String, Object> data = new HashMap<>();
        data.put(VERSION_KEY, FILE_VERSION);
        // VERSION is written as 1 alongside the filtered map.
        data.put(INFO_KEY, removeNotSeenResourceInfo());
        SettingsStore.getInstance().save(getResourcesInfoFile(), data);
    }

    private Map<String, Map<String, String>> removeNotSeenResourceInfo() {
        Map<String, Map<String, String>> map = new HashMap<>();
        resourcesInfo.forEach((resource, properties) -> {
            if (!properties.containsKey(LAST_SEEN_KEY)
                    || ChronoUnit.DAYS.between(Instant.parse(properties.get(LAST_SEEN_KEY)), Instant.now()) <= 90) {
                // Each property map is copied under its own monitor so a concurrent put cannot
                // change it mid-copy.
                synchronized (properties) {
                    map.put(resource, new HashMap<>(properties));
                }
            }
        });
        return map;
    }

    private Path getResourcesInfoFile() {
        return AppDirectories.resolveRoamingDirFile(FILE_NAME);
    }
}
