/*
 * Keeps each shared resource's position in a tree ordering and stores it in a settings file in the
 * roaming app directory. Lookups load the file once into resourcesFilePositionSettings, then copy
 * each id's stored value, or 0, into the working map resourcesPositionSettings.
 * setResourcesPositionOnTree numbers a list from 0, tells listeners, and wakes a background thread
 * that writes the working map to the file only if some position changed. getComparator sorts by
 * these positions. After setupEventHandler is called, deletions reported by ResourceCache drop the
 * matching entry from the working map.
 */
package sharing;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import t3.n.c.PositionedItem;
import app.utils.AppDirectories;
import app.utils.NamedThread;
import app.utils.SettingsStore;

public enum ResourcePositionCache {
    INSTANCE;

    private static final int FILE_VERSION = 1;
    private static final String VERSION_KEY = "VERSION";
    private static final String RESOURCES_KEY = "RESOURCES";
    private static final String FILE_NAME = "resources-position.settings";

    /**
     * Set only after a file with a RESOURCES entry was read. A missing file leaves it false, so
     * the next lookup tries to load again.
     */
    private boolean resourcesFileLoaded = false;
    /**
     * True means the file already matches the working map. It starts true, is cleared by a changed
     * position, and is set back to true after a save.
     */
    private boolean resourcesPositionFileUpdated = true;

    /**
     * Working id-to-position map. Its monitor is also what the saver thread waits on and what
     * triggerSaveSharedResourcesSettings notifies.
     */
    final Map resourcesPositionSettings = Collections.synchronizedMap(new HashMap<>());
    /**
     * Positions as last read from or written to the file. Its monitor serialises loading and
     * saving.
     */
    final Map resourcesFilePositionSettings = Collections.synchronizedMap(new HashMap<>());

    /**
     * Each listener receives the list just numbered by setResourcesPositionOnTree.
     */
    final Set positionCacheUpdateListeners = new HashSet<>();

    ResourcePositionCache() {
        // Background saver: waits for a notify on the settings map, then writes the file
        new NamedThread(
            () -> {
                for (; ; ) {
                    try {
                        synchronized (resourcesPositionSettings) {
                            // A wake-up with nothing changed is harmless, because the save returns
                            // early while resourcesPositionFileUpdated is true.
                            resourcesPositionSettings.wait();
                        }
                        saveSharedResourcesSettings();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            },
            "ShareableResourcePositionCache::saveSharedResourcesSettings")
            .start();
    }

    /**
     * Until this is called, deleted resources keep their entries. Each changed key is cast to
     * PositionedItem, and only DELETED changes act.
     */
    public void setupEventHandler() {
        t3.n.cache.ResourceCache.INSTANCE.addCacheUpdatedListener(
            changes -> changes.forEach(
                (resource, change) -> {
                    if (change == t3.n.cache.CacheChangeType.DELETED) {
                        removeResourcePositionFromCache(getResourcePositionId((PositionedItem) resource));
                    }
                }));
    }

    /**
     * The position key is the id of the item's shared node. A null item or a null node gives null,
     * which callers treat as having no position.
     */
    private static String getResourcePositionId(PositionedItem item) {
        if (item == null) {
            return null;
        }
        ResourceNode node = item.getSharedNode();
        if (node != null) {
            return node.getId();
        }
        return null;
    }

    private int getResourcePositionOnTree(PositionedItem item) {
        return getResourcePositionOnTree(getResourcePositionId(item));
    }

    /**
     * A null id sorts as 0. Otherwise the file is loaded if needed and the file value, or 0, is
     * copied into the working map so later saves include it. For example, an id found in neither
     * map gets 0 and sorts together with the item at position 0, ahead of the rest.
     */
    private int getResourcePositionOnTree(String resourceId) {
        if (resourceId == null) {
            return 0;
        }

        loadSharedResourcesSettings();

        if (!resourcesPositionSettings.containsKey(resourceId)) {
            resourcesPositionSettings.put(resourceId, (Integer) resourcesFilePositionSettings.getOrDefault(resourceId, 0));
        }

        return (Integer) resourcesPositionSettings.get(resourceId);
    }

    /**
     * Nulls and non-QueryResource elements are dropped before numbering. For example, [q1, null,
     * x, q2] gives q1=0 and q2=1.
     */
    public void setResourcesPositionOnTree(Collection resources) {

        setResourcesPositionOnTree(resources.stream()
                                       .filter(Objects::nonNull)
                                       .filter(QueryResource.class::isInstance)
                                       .map(QueryResource.class::cast)
                                       .toList());
    }

    public void setResourcesPositionOnTree(List resources) {
        // The lambda cannot change a local int, so the counter hands out 0, 1, 2, and so on in
        // list order.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        // The index is taken before the id is checked, so an item with no shared node still uses
        // one up. For example, [a, noNode, b] gives a=0 and b=2.
        resources.forEach((Consumer<QueryResource>) queryResource -> setResourcePositionOnTree(queryResource, atomicInteger.getAndIncrement()));

        // Listeners run after every position is set and before the save is triggered.
        positionCacheUpdateListeners.forEach((Consumer<Consumer>) listener -> listener.accept(resources));

        triggerSaveSharedResourcesSettings();
    }

    /**
     * The lookup runs before the put, so it compares against the stored or file value rather than
     * the new one.
     */
    private void setResourcePositionOnTree(PositionedItem item, int position) {
        String resourcePositionId = getResourcePositionId(item);
        if (resourcePositionId == null) {
            return;
        }
        // Stays true only while no position differs from the stored one
        resourcesPositionFileUpdated &= getResourcePositionOnTree(resourcePositionId) == position;
        resourcesPositionSettings.put(resourcePositionId, position);
    }

    private void loadSharedResourcesSettings() {
        synchronized (resourcesFilePositionSettings) {
            if (resourcesFileLoaded) {
                return;
            }
            Map settings = SettingsStore.getInstance().load(getResourcesFile());
            // Without a RESOURCES entry, nothing is loaded and the flag stays false.
            if (settings == null || !settings.containsKey("RESOURCES")) {
                return;
            }
            Object resources = settings.get("RESOURCES");
            if (resources instanceof Map) {
                ((Map) resources).forEach((key, value) -> {
                    Integer position = (Integer) value;
                    resourcesFilePositionSettings.put((String) key, position);
                });
            }
            resourcesFileLoaded = true;
        }
    }

    private void saveSharedResourcesSettings() {
        synchronized (resourcesFilePositionSettings) {
            // Nothing is written when no position changed or when the working map is empty.
            if (resourcesPositionFileUpdated || resourcesPositionSettings.isEmpty()) {
                return;
            }
            Map snapshot;
            synchronized (resourcesPositionSettings) {
                // Copying iterates the synchronized map, so its own lock must be held.
                snapshot = new HashMap<>(resourcesPositionSettings);
            }
            Map hashMap = new HashMap<>();
            hashMap.put("VERSION", 1);
            hashMap.put("RESOURCES", snapshot);
            SettingsStore.getInstance().save(getResourcesFile(), hashMap);
            // Makes the file map match exactly what was just written.
            resourcesFilePositionSettings.clear();
            resourcesFilePositionSettings.putAll(snapshot);
            resourcesPositionFileUpdated = true;
        }
    }

    private void triggerSaveSharedResourcesSettings() {
        synchronized (resourcesPositionSettings) {
            // notify needs the monitor held. It wakes the saver only if that thread is already
            // waiting.
            resourcesPositionSettings.notify();
        }
    }

    /**
     * Only the working map changes. A null id is ignored.
     */
    public void removeResourcePositionFromCache(String resourceId) {
        if (resourceId == null) {
            return;
        }
        resourcesPositionSettings.remove(resourceId);
    }

    public void removeResourcePositionFromCache(QueryResource resource) {
        if (resource == null) {
            return;
        }

        removeResourcePositionFromCache(getResourcePositionId(resource));
    }

    /**
     * Sorts ascending by position. A comparison may load the file and seed the working map.
     */
    public Comparator getComparator() {
        return Comparator.<PositionedItem, Integer>comparing(this::getResourcePositionOnTree);
    }

    private Path getResourcesFile() {
        return AppDirectories.resolveRoamingFile(FILE_NAME);
    }

    public void addCacheUpdatedListener(Consumer listener) {
        positionCacheUpdateListeners.add(
            listener);
    }

    public void removeCacheUpdatedListener(Consumer listener) {
        positionCacheUpdateListeners.remove(
            listener);
    }
}
