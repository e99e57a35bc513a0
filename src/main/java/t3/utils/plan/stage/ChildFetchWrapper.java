/*
 * Presents a scan-type plan stage as one FetchNode over itself, returned in a new immutable
 * single-element list on every getStages call.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import t3.utils.plan.ParentStage;
import t3.utils.plan.ScanStage;
import t3.utils.plan.stage.node.FetchNode;

public class ChildFetchWrapper extends ScanStage
{
	public ChildFetchWrapper(ParentStage parent, Document operation)
	{
		super(parent, operation);
	}

	@Override
	public List getStages()
	{
		return List.of(new FetchNode(this));
	}
}
