/*
 * Presents a scan-type plan stage, built on ScanStage, as one ShardNode over itself in an
 * immutable list.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.ParentStage;
import t3.utils.plan.ScanStage;
import t3.utils.plan.stage.node.ShardNode;

public class ScanWrapper extends ScanStage
{
	public ScanWrapper(ParentStage parent, Document operation)
	{
		super(parent, operation);
	}

	@Override
	public List getStages()
	{
		return List.of(new ShardNode(this));
	}
}
