/*
 * Models a collection scan. At construction it reads the operation's direction and docsExamined
 * count and estimates the byte cost once through IndexStatsProvider, using the parent's database
 * and collection. Its node list is a CollectionScanNode, led by a FilterNode when FilteredStage
 * finds a filter.
 */
package t3.utils.plan.stage;

import com.google.common.collect.Lists;

import java.util.List;

import org.bson.Document;

import app.utils.DocumentValues;
import t3.utils.plan.ChildStage;
import t3.utils.plan.ParentStage;
import t3.utils.plan.stage.node.CollectionScanNode;

public class CollectionScanStage extends FilteredStage implements IndexStatsProvider
{
	private final String displayName;
	private final String direction;

	private final long docsExamined;
	private final long cost;

	public CollectionScanStage(ParentStage parent, Document operation)
	{
		super(parent, operation);

		displayName = parent.getQualifiedName();
		direction = getOperation().getString("direction");
		// A missing docsExamined falls back to -1, and estimateCollectionCost then answers -1 as
		// well.
		docsExamined = ((Number)DocumentValues.get(getOperation(), List.of("docsExamined"), Number.class, -1)).longValue();

		// Example: 200 documents examined with an avgObjSize of 512 give a cost of 102400.
		cost = estimateCollectionCost(parent.getDatabaseName(), parent.getCollectionName(), docsExamined);
	}



	public String getDisplayName()
	{
		return displayName;
	}

	public boolean isForward()
	{
		// A null direction counts as forward; any value other than "forward" gives false.
		return direction == null || direction.equals("forward");
	}

	@Override
	public long getDocsExamined()
	{
		return docsExamined;
	}

	public long getEstimatedCost()
	{
		return cost;
	}



	@Override
	protected List<ChildStage> createStages()
	{
		// The list must be mutable, because FilteredStage.getStages may insert a FilterNode at
		// index 0.
		return Lists.newArrayList(
			new CollectionScanNode(this)
		);
	}
}
