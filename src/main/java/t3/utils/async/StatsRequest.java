/*
 * Coordinates overlapping loads of one value: each load takes a version from getVersion, and only
 * the load holding the latest version may complete or fail the shared future through
 * completeIfCurrent or failIfCurrent. A finished future is swapped for a fresh one when the next
 * load starts, or when the current version finishes a second time, so anyone holding an older
 * future keeps the old result. All methods synchronize on the instance.
 */
package t3.utils.async;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * The latest load of one statistics value. Each load takes a new version; only the result of the
 * newest load completes the future (older loads that finish late are ignored). A finished future
 * is replaced when the next load starts, so waiters always get the newest value.
 */
public class StatsRequest {

    private long version;
    private int count;
    private SettableFuture<Object> future = SettableFuture.create();

    /**
     * Starts a new load and returns its version.
     */
    public synchronized long getVersion() {
        version++;
        if (future.isDone()) {
            future = SettableFuture.create();
        }
        return version;
    }

    /**
     * Completes the pending future with the value when the version is still the newest load;
     * returns whether it was.
     */
    public synchronized boolean completeIfCurrent(long loadVersion, Object value) {
        // For example, loads get versions 1 and 2; if load 1 finishes last, its call returns false
        // and its value is dropped.
        if (loadVersion != version) {
            return false;
        }
        // This counts every successful finish of the current version, including one that replaces
        // an already finished future.
        count++;
        // set returns false when this version already finished, so a fresh future is created to
        // carry the later result.
        if (!future.set(value)) {
            future = SettableFuture.create();
            future.set(value);
        }
        return true;
    }

    /**
     * Fails the pending future when the version is still the newest load; returns whether it was.
     */
    public synchronized boolean failIfCurrent(long loadVersion, Throwable error) {
        if (loadVersion != version) {
            return false;
        }
        if (!future.setException(error)) {
            future = SettableFuture.create();
            future.setException(error);
        }
        return true;
    }

    /**
     * The future of the newest load (or of the last finished one until another starts).
     */
    public synchronized ListenableFuture<Object> getFuture() {
        return future;
    }

    /**
     * How many loads completed successfully.
     */
    public synchronized int getCount() {
        return count;
    }
}
