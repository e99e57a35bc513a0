package app.utils;

/**
 * Runs code on a view's UI thread.
 */
public interface UiThreadExecutor
{
	/** Queues the runnable on the UI thread; dropped when the view is gone. */
	void asyncExecOnUiThread(Runnable runnable);
}
