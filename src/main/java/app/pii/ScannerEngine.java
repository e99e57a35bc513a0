package app.pii;

import com.studio3t.pii.scanner.ScanReport;
import com.studio3t.pii.scanner.ScanRequest;

/**
 * Internal: the engine-independent scan seam used by the host.
 * {@link PiiScannerAdapter} is the current library's implementation. The host
 * calls {@link #warmUp()} once after loading, before publishing {@code READY}.
 */
interface ScannerEngine {
    /**
     * The host calls this only after warmUp succeeded, while it holds a native-call permit.
     */
    ScanReport scan(ScanRequest request);

    /** Warm-up: a synchronous real scan plus the self-test. */
    void warmUp() throws ScannerLoadException;

    /** The engine version read from the loaded library; informational only. */
    String engineVersion();

    /**
     * The native library path, abbreviated relative to the user's home where
     * possible; {@code unknown} when the path is not available.
     */
    String libraryPath();
}
