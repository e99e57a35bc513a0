package app.pii;

/** The terminal outcome of a scanner load: its state and, when READY, the engine that serves scans. */
record LoadResult(LoaderState state, ScannerEngine engine) {

    /** The result published when loading, warm-up or the self-test failed. */
    static final LoadResult unavailable = new LoadResult(LoaderState.UNAVAILABLE, null);
}
