package app.pii;

/**
 * The host only moves forward: NOT_LOADED, then LOADING, then READY or UNAVAILABLE, and it never
 * returns.
 */
public enum LoaderState {
    NOT_LOADED,
    LOADING,
    /**
     * Terminal: the library was loaded and the warm-up scan with its self-test
     * passed -- ready to serve.
     */
    READY,
    /**
     * Terminal: the library could not be loaded, OR it loaded but the warm-up
     * scan threw or failed the self-test, so it is not scannable.
     */
    UNAVAILABLE
}
