package app.pii;

import com.studio3t.pii.scanner.ScanReport;
import com.studio3t.pii.scanner.ScanRequest;

import java.time.Duration;
import java.util.Optional;

/**
 * Public, caller-facing scan service. States are reported only via
 * {@link #getState()}; scan failures are typed {@link ScanAvailabilityException}.
 * The shared instance is obtained via {@link ScanServices#getDefault()}.
 */
public interface ScanService {
    /** The current lifecycle state. */
    LoaderState getState();

    /**
     * Informational engine version, present only once loaded.
     */
    Optional<String> getEngineVersion();

    /**
     * Kicks off background initialization (idempotent); a no-op when already
     * started.
     */
    void start();

    /**
     * Scans the request, starting initialization if needed and waiting up to
     * {@code maxWait} for readiness and a free permit. An interrupt of the
     * calling thread ends the call with {@link InterruptedException}; background
     * initialization continues.
     */
    ScanReport scan(ScanRequest request, Duration maxWait) throws ScanAvailabilityException, InterruptedException;
}
