package app.pii;

import t3.utils.concurrent.AppExecutors;

/**
 * Lazy holder for the default service, constructed on first use of
 * {@link ScanServices#getDefault()}. It uses the application's shared executor.
 */
final class ScanServiceHolder {
    private ScanServiceHolder() {
    }

    /**
     * Set when this class is first initialized, which the JVM does once and thread-safely.
     */
    static final ScanService defaultService = ScanServices.createService(AppExecutors.sharedExecutor);
}
