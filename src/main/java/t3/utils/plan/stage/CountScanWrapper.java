/*
 * Presents a plan stage as one CountScanNode over itself, built in a fresh immutable list on every
 * getStages call.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.ParentStage;
import t3.utils.plan.Stage;
import t3.utils.plan.stage.node.CountScanNode;

public class CountScanWrapper extends Stage
{
	public CountScanWrapper(ParentStage parent, Document operation)
	{
		super(parent, operation);
	}

	@Override
	public List getStages()
	{
		return List.of(new CountScanNode(this));
	}
}
