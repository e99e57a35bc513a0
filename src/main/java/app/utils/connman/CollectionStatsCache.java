/*
 * Holds cached stats for namespaces and for database/collection pairs, and fetches them on demand
 * through the connection's field fetcher. A load call first marks the entry with the shared
 * pendingStats marker under the cache monitor. fetchStats or fetchPairStats then records the
 * loader's version and starts the fetch outside the lock. When the fetch answers, its callback
 * stores a TimestampedField only if the loader still treats that version as current; on failure it
 * drops the marker so a later load retries. Callers that need the value wait on the loader's
 * future instead of reading the maps.
 */
package app.utils.connman;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.commons.math3.util.Pair;
import org.pmw.tinylog.Logger;

import t3.utils.async.StatsRequest;
import app.utils.document.DocumentField;
import app.utils.document.TimestampedField;

/**
 * Caches per-collection stats (keyed by namespace) and per-database/collection stats (keyed by a
 * Pair) for CACHE_TTL_MS. Each cache map and its loader map share that cache map's monitor, and
 * the two monitors are only ever taken one after another, never nested.
 */
public class CollectionStatsCache {
    
    /**
     * Age limit in milliseconds, 60 * 1000 = 60000. The load methods keep an entry stamped 30
     * seconds ago and refetch one stamped 90 seconds ago.
     */
    private static final int CACHE_TTL_MS = 60 * 1000;
    private final Connection connection;
    private final Map<String, DocumentField> statsCache = new HashMap<>();
    /**
     * One StatsRequest per namespace, created on first use. clear() and the evict methods leave
     * these maps alone, so the same loader is reused after an eviction.
     */
    private final Map<String, StatsRequest> statsLoaders = new HashMap<>();
    private final Map<Pair<String, String>, DocumentField> pairStatsCache = new HashMap<>();
    private final Map<Pair<String, String>, StatsRequest> pairStatsLoaders = new HashMap<>();
    /**
     * Shared marker stored in either cache while a fetch is in flight; every check compares it by
     * identity, not by content.
     */
    private final DocumentField pendingStats = new DocumentField();

    public CollectionStatsCache(Connection connection) {
        this.connection = connection;
    }

    /**
     * Empties both caches but not the loader maps, and starts no reload.
     */
    public void clear() {
        synchronized(statsCache) {
            statsCache.clear();
        }
        synchronized(pairStatsCache) {
            pairStatsCache.clear();
        }
    }

    public void invalidateStats(String namespace) {
        synchronized(statsCache) {
            statsCache.remove(namespace);
        }
        synchronized(pairStatsCache) {
            // Pair entries whose joined "database.collection" equals the namespace are removed
            // too, e.g. namespace "shop.orders" removes Pair("shop", "orders"). Afterwards only
            // the namespace entry is reloaded.
            pairStatsCache.keySet().removeIf(key -> Objects.equals(namespace, key.getFirst() + "." + key.getSecond()));
        }
        loadStats(namespace);
    }

    /**
     * Evicting first means loadPairStats does not skip the fetch because of a fresh cached value.
     */
    public void refreshPairStats(String database, String collection) {
        evictPairStats(database, collection);
        loadPairStats(database, collection);
    }

    public void loadStats(String namespace) {
        synchronized(statsCache) {
            DocumentField existing = statsCache.get(namespace);
            // The fetch is skipped when one is already pending, when the value is not a
            // TimestampedField (such values never expire), or when its timestamp is within the
            // TTL. A missing or stale entry falls through.
            if (existing != null && (existing == pendingStats || !(existing instanceof TimestampedField)
                    || !((TimestampedField) existing).isOlderThan(CACHE_TTL_MS))) {
                return;
            }
            // The marker replaces any stale value before the lock is released, so concurrent
            // callers return early instead of starting a second fetch. Readers of the map see the
            // marker until the fetch ends.
            statsCache.put(namespace, pendingStats);
        }
        // Background load with no callbacks; its result is only written to the cache.
        fetchStats(namespace, null, null);
    }

    public void fetchStats(String namespace, Consumer<DocumentField> onSuccess, Consumer<Throwable> onFailure) {
        StatsRequest loader;
        long version;
        synchronized(statsCache) {
            // Loader lookup and version capture share the lock, so the version is the loader's as
            // it stood when this fetch began.
            loader = statsLoaders.computeIfAbsent(namespace, key -> new StatsRequest());
            version = loader.getVersion();
        }
        // The fetch is started outside the lock; each callback takes the lock again itself.
        connection.getFieldFetcher().fetch(connection, namespace, (fieldLengths) -> {
            boolean currentRequest = false;
            TimestampedField value;
            synchronized(statsCache) {
                value = new TimestampedField(fieldLengths);
                // The map is overwritten only when completeIfCurrent accepts this version;
                // otherwise the new value is discarded and onSuccess is not called.
                currentRequest = loader.completeIfCurrent(version, value);
                if (currentRequest) {
                    statsCache.put(namespace, value);
                }
            }
            // Callbacks run after the lock is released, so they may call back into this cache.
            if (currentRequest && onSuccess != null) {
                onSuccess.accept(value);
            }
        }, (error) -> {
            boolean currentRequest = false;

            synchronized (statsCache) {
                currentRequest = loader.failIfCurrent(version, error);
                // The entry is removed only while it still holds the marker, so a value stored in
                // the meantime survives. With the marker gone, the next loadStats starts a fresh
                // fetch.
                if (currentRequest && statsCache.get(namespace) == pendingStats) {
                    statsCache.remove(namespace);
                }
            }

            if (currentRequest && onFailure != null) {
                onFailure.accept(error);
            }
        });
    }
    
    /**
     * Starts a load when the entry is missing or stale, then hands out the loader's future for the
     * caller to wait on.
     */
    public ListenableFuture getStatsFuture(String namespace) {
        loadStats(namespace);
        StatsRequest loader;
        synchronized (statsCache) {
            loader = statsLoaders.computeIfAbsent(namespace, key -> new StatsRequest());
        }
        return loader.getFuture();
    }

    public ListenableFuture getPairStatsFuture(String database, String collection) {
        loadPairStats(database, collection);
        StatsRequest loader;
        synchronized (pairStatsCache) {
            loader = pairStatsLoaders.computeIfAbsent(new Pair<>(database, collection),
                    key -> new StatsRequest());
        }
        return loader.getFuture();
    }

    /**
     * Blocks up to timeout milliseconds for the pair's stats and returns them together with the
     * loader's count. A failure, a timeout or an interrupt is logged and yields null.
     */
    public Pair<DocumentField, Integer> getPairStats(String db, String collection, int timeout) {
        ListenableFuture maybeStats = getPairStatsFuture(db, collection);
        if (maybeStats == null) {
            Logger.debug(String.format("no collection stats registered for %s.%s", db, collection));
            return null;
        }
        DocumentField result = null;
        try {
            result = (DocumentField) maybeStats.get(timeout, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            Logger.warn("Exception when getting collection stats", e.getCause());
            return null;
        } catch (InterruptedException | TimeoutException e) {
            Logger.warn(e);
            return null;
        }
        StatsRequest loader = null;
        synchronized (pairStatsCache) {
            loader = pairStatsLoaders.computeIfAbsent(new Pair<>(db, collection), key -> new StatsRequest());
        }
        // computeIfAbsent returns the same loader that getPairStatsFuture created, because loaders
        // are never removed.
        return new Pair<>(result, loader.getCount());
    }

    public void evictPairStats(String db, String collection) {
        synchronized(pairStatsCache) {
            pairStatsCache.remove(new Pair<>(db, collection));
        }
    }

    /**
     * Unlike invalidateStats, this removes only the namespace entry and starts no reload.
     */
    public void evictStats(String namespace) {
        synchronized(statsCache) {
            statsCache.remove(namespace);
        }
    }

    public void loadPairStats(String database, String collection) {
        synchronized (pairStatsCache) {
            DocumentField existing = pairStatsCache.get(new Pair<>(database, collection));
            // Same skip rule as loadStats, applied to the pair key.
            if (existing != null && (existing == pendingStats || !(existing instanceof TimestampedField)
                    || !((TimestampedField) existing).isOlderThan(CACHE_TTL_MS))) {
                return;
            }
            pairStatsCache.put(new Pair<>(database, collection), pendingStats);
        }
        fetchPairStats(database, collection, null, null);
    }

    public void fetchPairStats(String database, String collection, Consumer<DocumentField> onSuccess, Consumer<Throwable> onFailure) {
        StatsRequest loader;
        long version;

        synchronized (pairStatsCache) {
            Pair<String, String> key = new Pair<>(database, collection);
            loader = pairStatsLoaders.computeIfAbsent(key, id -> new StatsRequest());
            // The version is captured under the pair monitor, mirroring fetchStats.
            version = loader.getVersion();
        }

        connection.getFieldFetcher().fetch(connection, database, collection, (fieldLengths) -> {
            boolean currentRequest = false;
            TimestampedField value;

            synchronized (pairStatsCache) {
                value = new TimestampedField(fieldLengths);
                currentRequest = loader.completeIfCurrent(version, value);
                if (currentRequest) {
                    pairStatsCache.put(new Pair<>(database, collection), value);
                }
            }

            if (currentRequest && onSuccess != null) {
                onSuccess.accept(value);
            }
        }, (error) -> {
            // Unlike the namespace path, every failure is logged here, including failures from a
            // request that is no longer current.
            Logger.warn(error);

            boolean currentRequest = false;
            synchronized (pairStatsCache) {
                currentRequest = loader.failIfCurrent(version, error);
                Pair<String, String> key = new Pair<>(database, collection);
                // Same marker-only removal as in fetchStats.
                if (currentRequest && pairStatsCache.get(key) == pendingStats) {
                    pairStatsCache.remove(key);
                }
            }

            if (currentRequest && onFailure != null) {
                onFailure.accept(error);
            }
        });
    }
}
