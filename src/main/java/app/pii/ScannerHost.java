package app.pii;

import com.studio3t.pii.scanner.ScanReport;
import com.studio3t.pii.scanner.ScanRequest;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Internal: the scanner host. Runs the engine load, warm-up and self-test in
 * the background on the given executor, and gates scans behind bounded waits
 * for readiness and for a native-call permit. It delegates all loading to a
 * {@link ScannerLoader}.
 *
 * <p>State mapping:
 * <ul>
 *   <li>{@code NOT_LOADED} -- constructed, not started</li>
 *   <li>{@code LOADING} -- background init not finished</li>
 *   <li>otherwise the state of the published load result</li>
 * </ul>
 * On success a single line records the engine version, library path,
 * per-stage and total timings, and permits.
 */
public final class ScannerHost implements ScanService {
    /**
     * The ceiling for maxWait. A longer wait is rejected, not clamped.
     */
    private static final Duration maxWaitLimit = Duration.ofMinutes(10);

    private final ScannerLoader loader;
    private final Executor executor;
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Holds the terminal load result. Only the first complete() takes effect, and later calls are
     * no-ops.
     */
    private final CompletableFuture<LoadResult> result = new CompletableFuture<>();
    private final Semaphore permits;
    private final int nativeCallPermits;

    /** Start time, set on first {@link #start()}; measures total startup time. */
    private volatile long startNanos;

    /**
     * {@code permits} bounds concurrent native scans; {@code permits < 1} is invalid.
     */
    ScannerHost(ScannerLoader loader, Executor executor, int permits) {
        if (permits < 1) {
            throw new IllegalArgumentException("nativeCallPermits must be at least 1: " + permits);
        }
        this.loader = loader;
        this.executor = executor;
        this.nativeCallPermits = permits;
        // The semaphore is fair, so waiting scans get permits in arrival order.
        this.permits = new Semaphore(permits, true);
    }

    /**
     * Per-host native-call permit count: half of the available processors, clamped
     * to {@code [1, 4]}.
     */
    static int permitsFor(int availableProcessors) {
        // Example: 16 processors give 4, 6 give 3, and 1 gives 0, which is raised to 1.
        return Math.max(1, Math.min(4, availableProcessors / 2));
    }

    @Override
    public LoaderState getState() {
        // Checked first, because before start() the future is also empty and must not read as
        // LOADING.
        if (!started.get()) {
            return LoaderState.NOT_LOADED;
        }
        LoadResult current = result.getNow(null);
        return current == null ? LoaderState.LOADING : current.state();
    }

    @Override
    public Optional<String> getEngineVersion() {
        LoadResult current = result.getNow(null);
        // Empty while loading, and also when the published result has no engine.
        return current == null || current.engine() == null
                ? Optional.empty()
                : Optional.of(current.engine().engineVersion());
    }

    @Override
    public void start() {
        // compareAndSet lets exactly one caller submit the load. Concurrent and later callers
        // return at once.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // Set before the task is submitted, so loadEngine measures the total time from this point.
        startNanos = System.nanoTime();
        // A rejected or failing executor completes the init future as unavailable,
        // so a pending scan ends within its deadline; only an Error propagates.
        try {
            executor.execute(this::loadInBackground);
        } catch (RejectedExecutionException rejected) {
            fail("EXECUTOR_REJECTED", rejected);
        } catch (RuntimeException failure) {
            fail("EXECUTOR_FAILED", failure);
        } catch (Error failure) {
            fail("EXECUTOR_FAILED", failure);
            throw failure;
        }
    }

    @Override
    public ScanReport scan(ScanRequest request, Duration maxWait) throws ScanAvailabilityException, InterruptedException {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(maxWait, "maxWait");
        // One deadline covers both waits, so readiness plus a permit take at most maxWait.
        // Validation runs before start(), so a rejected wait starts nothing.
        long deadlineNanos = System.nanoTime() + validateMaxWait(maxWait).toNanos();
        start(); // idempotent; a new caller must not depend on an earlier preload
        ScannerEngine engine = awaitEngine(deadlineNanos);
        // The permit is taken only after readiness, so a scan waiting for the load does not hold a
        // permit.
        acquirePermit(deadlineNanos);
        try {
            // No second readiness check: the READY state already fixed the engine reference.
            return engine.scan(request);
        } finally {
            // Reached only after a successful acquire. A BUSY wait throws before the try.
            permits.release();
        }
    }

    /**
     * Validates BEFORE any state mutation: a negative or above-ceiling wait is a
     * rejected call and must never start background initialisation.
     */
    private static Duration validateMaxWait(Duration maxWait) {
        if (!isValidWait(maxWait)) {
            throw new IllegalArgumentException(
                    "maxWait must be between 0 and 10 minutes: " + maxWait
            );
        }
        return maxWait;
    }

    private static boolean isValidWait(Duration maxWait) {
        return !maxWait.isNegative() && maxWait.compareTo(maxWaitLimit) <= 0;
    }

    /** Readiness wait bounded by the shared deadline. */
    private ScannerEngine awaitEngine(long deadlineNanos) throws ScanAvailabilityException, InterruptedException {
        LoadResult loaded;
        try {
            // With a zero wait this succeeds only if loading has already finished.
            loaded = result.get(remainingNanos(deadlineNanos), TimeUnit.NANOSECONDS);
        } catch (TimeoutException notReady) {
            // The timeout ends only this call; background initialization keeps running.
            throw new ScanAvailabilityException(ScanError.NOT_READY);
        } catch (ExecutionException unexpected) {
            throw new ScanAvailabilityException(ScanError.SCANNER_UNAVAILABLE, unexpected);
        }
        // A result without an engine means loading or warm-up failed.
        if (loaded.engine() == null) {
            throw new ScanAvailabilityException(ScanError.SCANNER_UNAVAILABLE);
        }
        return loaded.engine();
    }

    /** Permit wait bounded by the same shared deadline. */
    private void acquirePermit(long deadlineNanos) throws ScanAvailabilityException, InterruptedException {
        if (!permits.tryAcquire(remainingNanos(deadlineNanos), TimeUnit.NANOSECONDS)) {
            throw new ScanAvailabilityException(ScanError.BUSY);
        }
    }

    private static long remainingNanos(long deadlineNanos) {
        // Never negative: a past deadline becomes an immediate check.
        return Math.max(0L, deadlineNanos - System.nanoTime());
    }

    /**
     * Completes the init future as unavailable and logs the reason, unless the
     * future was already completed.
     */
    private void fail(String reason, Throwable cause) {
        // complete() returns false when a result was already published, so a failure is logged at
        // most once.
        if (result.complete(LoadResult.unavailable)) {
            PiiLog.logUnavailable(reason, cause);
        }
    }

    private void loadInBackground() {
        // Every path publishes a terminal result (finally); Errors still propagate.
        LoadResult outcome = LoadResult.unavailable;
        try {
            outcome = loadEngine();
        } catch (ScannerLoadException unavailable) {
            PiiLog.logUnavailable(unavailable.getReason(), unavailable);
        } catch (LinkageError unloadable) {
            PiiLog.logUnavailable("LINKAGE_ERROR", unloadable);
        } catch (RuntimeException unexpected) {
            PiiLog.logUnavailable("UNEXPECTED_EXCEPTION", unexpected);
        } catch (Error internal) {
            // Publish UNAVAILABLE and log before rethrowing.
            fail("FATAL_ERROR", internal);
            throw internal;
        } finally {
            // In the Error path fail() has already completed the future, so this call is a no-op.
            result.complete(outcome);
        }
    }

    private LoadResult loadEngine() throws ScannerLoadException {
        long loadStart = System.nanoTime();
        ScannerEngine created = loader.load();
        long loadEnd = System.nanoTime();
        // Warm-up finishes before READY is published, so no scan reaches an engine that failed its
        // self-test.
        created.warmUp(); // warm-up + self-test; throws => not scannable
        long warmUpEnd = System.nanoTime();
        // engineVersion and libraryPath are read before READY. An exception from either one also
        // ends as unavailable.
        PiiLog.logReady(
                created.engineVersion(),
                created.libraryPath(),
                new StartupTimings(
                        nanosToMillis(loadEnd - loadStart),
                        nanosToMillis(warmUpEnd - loadEnd),
                        nanosToMillis(warmUpEnd - startNanos),
                        nativeCallPermits
                )
        );
        return new LoadResult(LoaderState.READY, created);
    }

    private static long nanosToMillis(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }
}
