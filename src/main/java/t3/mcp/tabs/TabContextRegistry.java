package t3.mcp.tabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.pmw.tinylog.Logger;

import t3.eldanex.gui.quickstart.WebTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.DocumentTab2;
import app.utils.connman.Connection;

/**
 * Maps eldanex {@link DocumentTab} instances into MCP-side {@link TabContext} records.
 * <p>
 * The registry uses an identity hashmap so two equal tabs are tracked separately. Context changes are published to
 * update listeners via {@link #publishUpdate(TabContext)}.
 *
 */
public final class TabContextRegistry
{
	private final static TabContextRegistry instance = new TabContextRegistry();
	/**
	 * Identity keys give tabs that are equal by equals() separate UUIDs. Lookups need the same tab
	 * instance.
	 */
	private final Map uuidByComponent = Collections.synchronizedMap(new IdentityHashMap<>());
	private final List pinned = Collections.synchronizedList(new ArrayList<>());
	private final List deregisterListeners = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Per-tab update listeners, notified by {@link #publishUpdate(TabContext)} whenever a tab's context changes.
	 */
	private final List updateListeners = Collections.synchronizedList(new ArrayList<>());
	/**
	 * This holds the last context stored or published per tab id. publishUpdate compares against
	 * it to drop unchanged updates.
	 */
	private final Map contextsById = Collections.synchronizedMap(new HashMap<>());
	private TabContextRegistry()
	{
	}

	public static TabContextRegistry getInstance()
	{
		return instance;
	}

	public void register(final DocumentTab component)
	{
		// web tabs are never exposed to MCP
		if (component instanceof WebTab)
			return;

		UUID uuid = UUID.randomUUID();
		// putIfAbsent makes a repeated register of the same tab keep its first UUID. The UUID
		// generated here is then discarded.
		UUID existing = (UUID) uuidByComponent.putIfAbsent(component, uuid);
		if (existing == null)
		{
			Logger.trace("TabContextRegistry registered {}", component.getClass().getSimpleName());
			// Stored for direct lookup by id; listings recompute the context from the live tab via createContext()
			TabContext context = createContext(uuid, component);
			// Storing the initial context means a first publishUpdate with an identical context
			// notifies no one.
			contextsById.put(context.id(), context);
		}
	}

	public void deregister(final DocumentTab component)
	{
		UUID uuid = (UUID) uuidByComponent.remove(component);
		if (uuid != null)
		{
			Logger.trace("TabContextRegistry deregistered {}", component.getClass().getSimpleName());
			// The stored context is removed before deregister listeners run, so they see the tab
			// as already gone.
			contextsById.remove(uuid);
			List<Consumer> snapshot;
			synchronized (deregisterListeners)
			{
				snapshot = new ArrayList<>(deregisterListeners);
			}
			// Unlike publishUpdate, a throwing deregister listener here stops the remaining ones
			// and propagates to the caller.
			snapshot.forEach(l -> l.accept(uuid));
		}
	}

	public void addDeregisterListener(final Consumer listener)
	{
		if (listener != null)
			deregisterListeners.add(listener);
	}

	public void removeDeregisterListener(final Consumer listener)
	{
		if (listener != null)
			deregisterListeners.remove(listener);
	}

	/**
	 * Subscribes a per-tab update listener, notified with the changed {@link TabContext} on every
	 * {@link #publishUpdate}.
	 */
	public void addUpdateListener(final Consumer listener)
	{
		if (listener != null)
			updateListeners.add(listener);
	}

	public void removeUpdateListener(final Consumer listener)
	{
		if (listener != null)
			updateListeners.remove(listener);
	}

	/**
	 * Recomputes a tab's {@link TabContext} from the live tab and publishes it to all update listeners. No-op for an
	 * untracked, null or disposed tab (see {@link #contextFor(DocumentTab)}).
	 */
	public void refresh(DocumentTab component)
	{
		TabContext ctx = contextFor(component);
		if (ctx != null)
			publishUpdate(ctx);
	}

	/** A live {@link TabContext} for {@code component}, or null if it is null, untracked or disposed. */
	private TabContext contextFor(DocumentTab component)
	{
		// A disposed tab cannot be re-read.
		if (component == null || component.isDisposed())
			return null;
		UUID uuid = (UUID) uuidByComponent.get(component);
		return uuid == null ? null : createContext(uuid, component);
	}

	public void publishUpdate(TabContext context)
	{
		if (context == null || context.id() == null)
			return;

		// Updates equal to the stored context are dropped without notifying listeners
		var previous = contextsById.put(context.id(), context);
		if (Objects.equals(previous, context))
			return;

		List<Consumer> snapshot;
		synchronized (updateListeners)
		{
			snapshot = new ArrayList<>(updateListeners);
		}
		// A failing listener is logged and skipped so the remaining listeners are still notified.
		for (Consumer l : snapshot)
		{
			try
			{
				l.accept(context);
			} catch (Exception e)
			{
				Logger.error(e, "TabContextRegistry tab update listener failed: listener={}, tabId={}", l.getClass().getName(), context.id());
			}
		}
	}

	/**
	 * Pins a context that is not backed by a registered tab so listings include it.
	 */
	public void pin(final TabContext context)
	{
		if (context == null)
			return;
		// This replaces any pinned context with the same id, keeping one entry per id. Null ids
		// match each other, and publishUpdate then ignores them.
		pinned.removeIf((Predicate<TabContext>) existing -> java.util.Objects.equals(existing.id(), context.id()));
		pinned.add(context);
		publishUpdate(context);
	}

	public void clear()
	{
		uuidByComponent.clear();
		pinned.clear();
		deregisterListeners.clear();
		updateListeners.clear();
		contextsById.clear();
	}

	public TabContext getContext(final DocumentTab component)
	{
		return contextFor(component);
	}

	/**
	 * Returns the eldanex {@link DocumentTab} currently registered under {@code tabId}, or null when no such tab is
	 * open. Disposed tabs met during the lookup are removed from the registry.
	 */
	public DocumentTab findComponent(final UUID tabId)
	{
		if (tabId == null)
			return null;
		// The synchronized map's own lock must be held while iterating its entry set. This also
		// keeps pruning atomic against other uses of uuidByComponent.
		synchronized (uuidByComponent)
		{
			for (Iterator<Map.Entry<DocumentTab, UUID>> it = uuidByComponent.entrySet().iterator(); it.hasNext();)
			{
				var e = it.next();
				DocumentTab component = e.getKey();
				// Null and disposed entries are pruned only as the scan reaches them, so entries
				// after a match stay untouched.
				if (component == null || component.isDisposed())
				{
					UUID uuid = e.getValue();
					it.remove();
					contextsById.remove(uuid);
					continue;
				}
				if (tabId.equals(e.getValue()))
					return component;
			}
			return null;
		}
	}

	public List getAllContexts()
	{
		// Snapshot the registry and prune any disposed tab instead of re-reading it
		List<Map.Entry<DocumentTab, UUID>> entries;
		synchronized (uuidByComponent)
		{
			// Copying under the lock lets createContext read each tab without holding the registry
			// lock.
			entries = new ArrayList<>(uuidByComponent.entrySet());
		}
		List ctxs = new ArrayList<>(entries.size() + pinned.size());
		for (var e : entries)
		{
			DocumentTab component = e.getKey();
			if (component.isDisposed())
			{
				uuidByComponent.remove(component);
				contextsById.remove(e.getValue());
				continue;
			}
			// Listings rebuild the context from the live tab rather than reading contextsById, so
			// they may differ from the last published context.
			ctxs.add(createContext(e.getValue(), component));
		}
		// Pinned contexts are appended unchanged after all tab contexts. They are not checked for
		// disposal.
		ctxs.addAll(pinned);
		return ctxs;
	}

	private TabContext createContext(UUID uuid, DocumentTab component)
	{
		String name = component.getDisplayName();
		TabKind kind = TabKindResolver.kindOf(component);

		String connectionId = null;
		String connectionName = null;
		boolean connectionAlive = false;

		String extraContent = null;
		String extraDetails = null;
		// Only DocumentTab2 tabs carry connection and extra data. Other tabs keep null ids and
		// connectionAlive false, so TabFilter hides them.
		if (component instanceof DocumentTab2 host)
		{
			Connection dh = host.getConnection();
			if (dh != null)
			{
				UUID connUuid = dh.getId();
				connectionId = connUuid != null ? connUuid.toString() : null;
				connectionName = dh.getConfig() != null ? dh.getConfig().getName() : null;
				connectionAlive = dh.isConnected();
			} else
			{
				// No live connection attached: use the connection id held by the tab itself
				UUID connUuid = host.getConnectionId();
				connectionId = connUuid != null ? connUuid.toString() : null;
			}
			extraContent = host.getExtraContent();
			extraDetails = host.getExtraDetails();
		}
		return new TabContext(uuid, name, kind, connectionAlive, connectionId, connectionName, extraContent, extraDetails);
	}
}
