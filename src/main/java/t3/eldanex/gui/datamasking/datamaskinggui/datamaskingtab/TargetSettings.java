/*
 * Holds two independent, mutable connection ids behind plain getters and setters; setting one
 * never changes the other, and nothing is validated.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.UUID;

/**
 * Where a data masking unit writes: the target connection chosen on the Overview tab, and the connection the
 * current target collection belongs to. Both are null until chosen.
 */
public class TargetSettings
{
	private UUID connectionId;
	private UUID targetConnectionId;

	public UUID getConnectionId()
	{
		return connectionId;
	}

	public void setConnectionId(UUID connectionId)
	{
		this.connectionId = connectionId;
	}

	public UUID getTargetConnectionId()
	{
		return targetConnectionId;
	}

	public void setTargetConnectionId(UUID targetConnectionId)
	{
		this.targetConnectionId = targetConnectionId;
	}
}
