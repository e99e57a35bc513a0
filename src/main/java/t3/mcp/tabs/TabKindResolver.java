package t3.mcp.tabs;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import t3.utils.swt.tabs.DocumentTab;

/**
 * Maps a live eldanex {@link DocumentTab} into the MCP-side {@link TabKind} classification (see
 * {@link TabKind}).
 *
 * <p>
 * Detection here is exact wrapper-class identity for the known tab types; subclasses are resolved via their nearest
 * registered superclass in a second pass.
 *
 */
public final class TabKindResolver
{
	/**
	 * Insertion order fixes the scan order in kindOfSuperclass. When two unrelated registered
	 * types both match, the earlier one wins.
	 */
	private static final Map classToKind = new LinkedHashMap<>();

	static
	{
		classToKind.put(t3.eldanex.gui.CollectionViewer.class, TabKind.COLLECTION_VIEWER);
		classToKind.put(app.eldanex.gui.ViewTab.class, TabKind.VIEW);
		classToKind.put(t3.eldanex.gui.aggregation.AggregationTab.class, TabKind.AGGREGATION);
		classToKind.put(t3.eldanex.gui.intellishell.IntelliShellTab.class, TabKind.INTELLISHELL);
		classToKind.put(t3.eldanex.gui.connselect.HistoryItem.class, TabKind.INTELLISHELL);
	}

	private TabKindResolver()
	{
	}

	public static TabKind kindOf(final DocumentTab component)
	{
		var clazz = component.getClass();
		// An exact class hit skips the supertype scan.
		TabKind direct = (TabKind) classToKind.get(clazz);
		if (direct != null)
			return direct;
		return kindOfSuperclass(clazz);
	}

	/** Resolve a subclass to its registered supertype's kind, preferring the nearest match. */
	private static TabKind kindOfSuperclass(final Class clazz)
	{
		Class matched = null;
		for (Class reg : (Set<Class>) classToKind.keySet())
			matched = closerMatch(clazz, reg, matched);
		return matched != null ? (TabKind) classToKind.get(matched) : TabKind.OTHER;
	}

	private static Class closerMatch(final Class type, final Class registered, final Class best)
	{
		if (!registered.isAssignableFrom(type))
			return best;
		if (best == null)
			return registered;
		// The more specific type is kept. For C extends B extends A with A and B registered, B
		// wins in either registration order.
		return best.isAssignableFrom(registered) ? registered : best;
	}
}
