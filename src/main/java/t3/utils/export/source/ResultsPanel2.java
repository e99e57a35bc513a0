/*
 * A whole-server export source that holds only a connection id; ServerConnectionSource extends it
 * and uses that id as its identity.
 */
package t3.utils.export.source;

import java.util.UUID;

/**
 * A whole server picked as a source: every database of the connection with the given id.
 */
public class ResultsPanel2 implements ExportSource
{
	private final UUID connectionId;

	public ResultsPanel2(UUID connectionId)
	{
		this.connectionId = connectionId;
	}

	public UUID getConnectionId()
	{
		return connectionId;
	}
}
