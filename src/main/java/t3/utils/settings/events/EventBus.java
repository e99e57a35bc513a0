/*
 * Application-wide single list of listeners that each receive every posted object. post delivers
 * at once when called on a thread that has an SWT display, and otherwise queues delivery on the
 * default display's UI thread with asyncExec. A listener registered with an owner widget is
 * removed when that widget is disposed.
 */
package t3.utils.settings.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

/**
 * Application-wide notice board for settings changes: a page posts what it changed (e.g. the connection
 * repository after re-encrypting it) and open views refresh themselves. Listeners run on the UI thread.
 */
public final class EventBus
{
	private static final EventBus INSTANCE = new EventBus();

	/**
	 * Copy-on-write, so a listener removed during delivery, for example by a dispose, does not
	 * disturb the loop in progress.
	 */
	private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

	private EventBus()
	{
	}

	public static EventBus getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Adds a listener that stays registered until its owner widget is disposed (for ever when owner is null).
	 */
	public void addListener(Consumer<Object> listener, Widget owner)
	{
		listeners.add(listener);
		if (owner != null && !owner.isDisposed())
			owner.addDisposeListener(e -> listeners.remove(listener));
	}

	public void removeListener(Consumer<Object> listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Tells every listener about the event; off the UI thread the listeners are called later on it.
	 */
	public void post(Object event)
	{
		Display display = Display.getCurrent();
		if (display != null)
		{
			notifyListeners(event);
			return;
		}
		Display.getDefault().asyncExec(() -> notifyListeners(event));
	}

	private void notifyListeners(Object event)
	{
		for (Consumer<Object> listener : listeners)
		{
			// A failing listener is logged and the remaining listeners still run.
			try
			{
				listener.accept(event);
			}
			catch (RuntimeException e)
			{
				Logger.error(e, "Settings listener failed on {}", event);
			}
		}
	}
}
