/*
 * Node with the fixed fallback title "Sharding filter".
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.Stage;

/**
 * The plan node that shows the filter dropping documents a shard does not own.
 */
public class LimitNode extends ChildStage
{
	public LimitNode(Stage stage)
	{
		super(stage, "Sharding filter");
	}
}
