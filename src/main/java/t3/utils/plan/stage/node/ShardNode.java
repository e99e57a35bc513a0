/*
 * Node with the fixed fallback title "Shard merge".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows the merge of the shards' results.
 */
public class ShardNode extends ChildStage
{
	public ShardNode(Stage stage)
	{
		super(stage, "Shard merge");
	}
}
