package app.pii;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Entry point for the scanner service. Callers obtain the shared
 * {@link ScanService} here and never construct a scanner themselves.
 */
public final class ScanServices {
    private ScanServices() {
    }

    /**
     * The single shared service for the process, constructed lazily via
     * {@link ScanServiceHolder}.
     */
    public static ScanService getDefault() {
        return ScanServiceHolder.defaultService;
    }

    /**
     * Kicks off background initialization iff {@code allowStart} returns true.
     * When it returns false nothing is constructed. A failure while starting is
     * logged, not thrown.
     */
    public static void preloadIf(BooleanSupplier allowStart) {
        preload(allowStart, ScanServices::getDefault);
    }

    /**
     * Called by the launcher with the viewer-masking gate: remembers it and preloads the scanner when it is on.
     */
    public static void setMaskingEnabled(BooleanSupplier enabled) {
        maskingEnabled = enabled;
        preloadIf(enabled);
    }

    /** Whether personal data is to be masked in the document viewer (the gate given to setMaskingEnabled). */
    public static boolean isMaskingEnabled() {
        return maskingEnabled.getAsBoolean();
    }

    private static volatile BooleanSupplier maskingEnabled = () -> false;

    /**
     * Injectable form: {@code serviceSupplier} is evaluated only after the gate
     * passes, then the service is started. An Error from either step is logged
     * unless the service already reports {@code UNAVAILABLE}.
     */
    static void preload(BooleanSupplier allowStart, Supplier<ScanService> serviceSupplier) {
        // The gate runs first, so a false answer never touches the holder or constructs a service.
        if (!allowStart.getAsBoolean()) {
            return;
        }
        ScanService service = null;
        try {
            // Only an Error is caught here. A RuntimeException from the supplier propagates to the
            // caller.
            service = serviceSupplier.get();
            service.start();
        } catch (Error failure) {
            // An UNAVAILABLE service has already logged its own failure, so the failure is not
            // logged twice.
            if (service == null || service.getState() != LoaderState.UNAVAILABLE) {
                PiiLog.logUnavailable("PRELOAD_FAILED", failure);
            }
        }
    }

    /**
     * Constructs a service on the given executor with the default
     * {@link DefaultScannerLoader}. Construction alone starts no initialization.
     */
    static ScanService createService(Executor executor) {
        // The loader lambda creates a new DefaultScannerLoader on each load call.
        return createWithLoader(
                () -> new DefaultScannerLoader().load(),
                executor
        );
    }

    /**
     * Constructs a service with the given {@link ScannerLoader} and
     * {@link Executor}; the native-call permit count is derived from the
     * available processors.
     */
    static ScanService createWithLoader(ScannerLoader loader, Executor executor) {
        // The permit count is fixed from the processor count at construction.
        return new ScannerHost(loader, executor, ScannerHost.permitsFor(Runtime.getRuntime().availableProcessors()));
    }
}
