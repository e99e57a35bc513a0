/*
 * Immutable snapshot of one tab for the MCP side; getKind returns the same value as the kind
 * accessor.
 */
package t3.mcp.tabs;

import java.util.UUID;

/**
 * What the MCP side knows of one open tab: its id, title and kind, its connection (id, name, whether it is live) and
 * the tab's extra content and details (e.g. the query or script it holds).
 */
public record TabContext(UUID id, String name, TabKind kind, boolean connectionAlive, String connectionId,
		String connectionName, String extraContent, String extraDetails)
{
	/** Same as {@link #kind()}. */
	public TabKind getKind()
	{
		return kind;
	}
}
