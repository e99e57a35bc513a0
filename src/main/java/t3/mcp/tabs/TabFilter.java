package t3.mcp.tabs;

import java.util.List;
import java.util.Set;

/**
 * Filter that decides which tabs are visible to the MCP server.
 * <p>
 * Only tabs of a whitelisted kind (collection, view, aggregation, IntelliShell) that have a live connection and a
 * non-blank connection id are visible.
 *
 */
public final class TabFilter
{
	private static final Set visibleKinds = Set.of(TabKind.COLLECTION_VIEWER, TabKind.VIEW, TabKind.AGGREGATION, TabKind.INTELLISHELL);

	private TabFilter()
	{
		// utility class
	}

	/**
	 * Returns visible tabs, applying the whitelist + connection check.
	 */
	public static List filterTabs(final List<TabContext> contexts)
	{
		// Kind is checked first, then a live connection and a non-blank connection id. Pinned
		// contexts from getAllContexts must pass the same rules.
		return contexts.stream().filter(t -> visibleKinds.contains(t.kind()))
				.filter(t -> t.connectionAlive() && t.connectionId() != null && !t.connectionId().isBlank()).toList();
	}

	/**
	 * Convenience helper that pulls all registered tabs and applies the filter.
	 */
	public static List visibleTabs()
	{
		return filterTabs(TabContextRegistry.getInstance().getAllContexts());
	}
}
