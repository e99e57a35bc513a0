package app.pii;

/**
 * Public: reasons a {@link ScanService#scan} call is rejected before scanning
 * begins. {@link #SCANNER_UNAVAILABLE} means the scanner cannot scan anything
 * (library not loadable, OR loaded but warm-up failed).
 */
public enum ScanError {
    SCANNER_UNAVAILABLE,
    /**
     * Loading did not finish within the wait.
     */
    NOT_READY,
    /**
     * No native-call permit became free within the wait.
     */
    BUSY
}
