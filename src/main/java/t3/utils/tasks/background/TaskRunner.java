/*
 * Keeps one lazily created cached thread pool behind a singleton and offers three ways to use it.
 * run hands a task's outcome to a callback on the worker thread. execute runs a database task and
 * then its follow-up on the UI thread. runBlocking waits for work while keeping the SWT event loop
 * alive. start, stop and the private executor() share the pool field under the runner's lock.
 */
package t3.utils.tasks.background;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.mongo.tasks.DbTask;

/**
 * Runs work off the UI thread on the application's pool of background workers. The pool is started with the
 * application (runner.start()) and stopped on exit; work submitted before that starts the pool on demand.
 */
public final class TaskRunner
{
	/** The application's runner. */
	public static final TaskRunner runner = new TaskRunner();

	private ExecutorService executor;

	private TaskRunner()
	{
	}

	/**
	 * Starts the worker pool; does nothing when it is running already.
	 */
	public synchronized void start()
	{
		if (executor != null && !executor.isShutdown())
			return;
		AtomicInteger count = new AtomicInteger();
		// Daemon threads, numbered background-task-1, -2 and so on, so that running work does not
		// keep the JVM from exiting.
		ThreadFactory factory = work ->
		{
			Thread thread = new Thread(work, "background-task-" + count.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		executor = Executors.newCachedThreadPool(factory);
	}

	/**
	 * Stops taking work and gives running work a few seconds to finish.
	 */
	public void stop()
	{
		ExecutorService running;
		synchronized (this)
		{
			// The field is cleared under the lock but the wait happens outside it. Other threads
			// are thus not held up for the five seconds, and new work starts a fresh pool.
			running = executor;
			executor = null;
		}
		if (running == null)
			return;
		running.shutdown();
		try
		{
			if (!running.awaitTermination(5, TimeUnit.SECONDS))
				running.shutdownNow();
		}
		catch (InterruptedException e)
		{
			running.shutdownNow();
			// Restores the interrupt flag that awaitTermination cleared.
			Thread.currentThread().interrupt();
		}
	}

	private synchronized ExecutorService executor()
	{
		// Work submitted after stop starts a new pool rather than being rejected.
		if (executor == null || executor.isShutdown())
			start();
		return executor;
	}

	/**
	 * Runs the task in the background and hands its result or error to the callback (on the worker thread).
	 *
	 * @param owner not used by the runner; callers pass null
	 */
	public static <T> void run(BaseBackgroundTask<T> task, Object owner, CollBackgroundTaskCallback<T> callback)
	{
		runner.executor().execute(() ->
		{
			T result = null;
			Throwable error = null;
			try
			{
				result = task.call();
			}
			catch (Throwable e)
			{
				// Catches Throwable, so Errors from the task also reach the callback instead of
				// ending the worker silently.
				error = e;
			}
			if (callback != null)
				callback.accept(result, error);
			else if (error != null)
				Logger.error(error, "Background task failed");
		});
	}

	/**
	 * Runs the database task in the background, then the follow-up on the UI thread with the error, if any.
	 *
	 * @param owner not used by the runner; callers pass null
	 */
	public static void execute(DbTask task, Object owner, AsyncTask followUp)
	{
		// Chosen on the submitting thread, where getCurrent sees the UI thread's display. From any
		// other thread the default display is used.
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		runner.executor().execute(() ->
		{
			try
			{
				task.execute();
			}
			catch (Throwable e)
			{
				Logger.warn(e, "Database task failed");
				if (followUp != null)
					followUp.setError(e);
			}
			// The follow-up runs after success too, with no error set. It is dropped once the
			// display is disposed.
			if (followUp != null && !display.isDisposed())
				display.asyncExec(followUp);
		});
	}

	/**
	 * Runs the work in the background and returns when it is done. Called on the UI thread, it keeps the UI
	 * painting (with a busy cursor) while it waits, so the work may itself post to the UI thread.
	 */
	public static void runBlocking(Runnable work)
	{
		CompletableFuture<Void> done = CompletableFuture.runAsync(work, runner.executor());
		Display display = Display.getCurrent();
		if (display == null)
		{
			// Off the UI thread there is no event loop to keep alive, so it simply waits.
			done.join();
			return;
		}
		// Wakes the display so that a pending sleep returns and the loop sees that the work has
		// finished.
		done.whenComplete((result, error) -> display.wake());
		BusyIndicator.showWhile(display, () ->
		{
			while (!done.isDone())
			{
				if (!display.readAndDispatch())
					display.sleep();
			}
		});
		// Rethrows a failure of the work, wrapped in CompletionException.
		done.join();
	}
}
