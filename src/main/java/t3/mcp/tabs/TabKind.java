package t3.mcp.tabs;

/**
 * MCP-side classification of a eldanex tab.
 *
 * <p>
 * Detection is by tab-wrapper class identity (see {@link t3.mcp.tabs.TabKindResolver}).
 *
 */
public enum TabKind
{
	/**
	 * Collection viewer ({@code t3.eldanex.gui.CollectionViewer}).
	 */
	COLLECTION_VIEWER,
	/**
	 * View viewer ({@code app.eldanex.gui.ViewTab}).
	 */
	VIEW,
	/**
	 * Aggregation viewer ({@code t3.eldanex.gui.aggregation.AggregationTab}).
	 */
	AGGREGATION,
	/**
	 * IntelliShell tab ({@code t3.eldanex.gui.intellishell.IntelliShellTab}) or a {@code HistoryItem} tab.
	 */
	INTELLISHELL,
	/**
	 * Kinds from here on are never returned by TabKindResolver, whose map only holds the four
	 * kinds above, and none is in TabFilter's whitelist.
	 */
	SQL_EDITOR,
	SEARCH,
	SCHEMA_ANALYSIS,
	IMPORT,
	EXPORT,
	DATA_MASKING,
	SQL_IMPORT,
	SQL_EXPORT,
	QUERY_PROFILER,
	TASK_MONITOR,
	SERVER_STATS,
	USER_ROLE_MANAGER,
	/**
	 * Any tab whose class matches no registered kind.
	 */
	OTHER
}
