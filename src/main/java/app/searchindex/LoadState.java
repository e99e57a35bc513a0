package app.searchindex;

/**
 * Load state of the search indexes: not loaded yet, loading, loaded, or
 * failed to load.
 */
public enum LoadState
{
	/**
	 * Declared in lifecycle order, so ordinals rise as loading progresses.
	 */
	NOT_LOADED,
	LOADING,
	LOADED,
	FAILED
}
