package t3.mcp.tabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import t3.utils.swt.tabs.FocusListenerFactory;
import t3.utils.swt.tabs.HoverCanvas;
import t3.utils.swt.tabs.TabHost;

/**
 * Singleton tracker for the currently active eldanex tab.
 * <p>
 * Listens to SWT focus and selection events from the host's tabs and notifies listeners when the active tab context
 * changes.
 *
 */
public final class ActiveTabTracker
{
	private final static ActiveTabTracker instance = new ActiveTabTracker();
	private final List listeners = Collections.synchronizedList(new ArrayList<>());
	private volatile TabHost host;
	private volatile TabContext lastActive;

	private ActiveTabTracker()
	{
	}

	public static ActiveTabTracker getInstance()
	{
		return instance;
	}

	/**
	 * Attach listeners to a host's tabs so the active tab is tracked. Re-attaching the same host is a no-op.
	 */
	public void setHost(final TabHost connection)
	{
		// The identity check keeps repeated calls with the same host from registering duplicate
		// selection and focus listeners.
		if (connection == null || host == connection)
			return;
		host = connection;
		connection.registerSelectionListener((HoverCanvas) c -> new TabSelectionListener(this));
		connection.registerFocusListener((FocusListenerFactory) c -> new TabFocusListener(this));
	}

	public void addListener(final Consumer listener)
	{
		if (listener != null)
			listeners.add(listener);
	}

	public void removeListener(final Consumer listener)
	{
		if (listener != null)
			listeners.remove(listener);
	}

	/**
	 * Returns the currently active tab context, or null if there is no host or no selected tab.
	 */
	public TabContext currentContext()
	{
		var conn = host;
		if (conn == null)
			return null;
		var tab = conn.getSelectedTab();
		if (tab == null)
			return null;
		return TabContextRegistry.getInstance().getContext(tab);
	}

	public void refresh()
	{
		try
		{
			var current = currentContext();
			// Listeners fire only when the context changes by equals(), including null to null, so
			// repeated focus or selection events notify no one.
			if (Objects.equals(current, lastActive))
				return;
			lastActive = current;
			List<Consumer> snapshot;
			synchronized (listeners)
			{
				// Copying under the list lock lets listeners add or remove themselves during
				// notification without concurrent modification.
				snapshot = new ArrayList<>(listeners);
			}
			for (Consumer l : snapshot)
			{
				try
				{
					// A throwing listener is logged and the remaining ones are still notified.
					l.accept(current);
				} catch (Exception e)
				{
					Logger.error(e, "ActiveTabTracker listener failed");
				}
			}
		} catch (Exception e)
		{
			Logger.error(e, "ActiveTabTracker broadcast failed");
		}
	}

	public void reset()
	{
		listeners.clear();
		// With host cleared, a later setHost with the same host registers its listeners again.
		host = null;
		lastActive = null;
	}
}
