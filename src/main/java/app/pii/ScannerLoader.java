package app.pii;

/**
 * Internal: the seam through which the host loads a {@link ScannerEngine}.
 * The default implementation is {@link DefaultScannerLoader}; another
 * implementation can be passed to
 * {@link ScanServices#createWithLoader(ScannerLoader, java.util.concurrent.Executor)}.
 */
@FunctionalInterface
interface ScannerLoader {
    /**
     * Called on the host's background thread, at most once per host, because start() submits the
     * load only once.
     */
    ScannerEngine load() throws ScannerLoadException;
}
