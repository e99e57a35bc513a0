/*
 * Models an index scan: it reads the index name, direction and keysExamined, and at construction
 * estimates the cost of the examined keys from that index's share of the collection stats. It
 * names itself after the parent and the index. Its nodes are an IndexStatsNode, led by a
 * FilterNode when a filter exists.
 */
package t3.utils.plan.stage;

import com.google.common.collect.Lists;

import java.util.List;

import org.bson.Document;

import app.utils.DocumentValues;
import t3.utils.plan.ChildStage;
import t3.utils.plan.ParentStage;
import t3.utils.plan.stage.node.IndexStatsNode;

public class IndexScanStage extends FilteredStage implements IndexStatsProvider
{
	private final String displayName;
	private final String direction;

	private final long keysExamined;
	private final long cost;

	public IndexScanStage(ParentStage parent, Document operation)
	{
		super(parent, operation);

		String indexName = getOperation().getString("indexName");
		// The two parts are joined with a dot, so index age_1 under qualified name N shows as
		// N.age_1.
		displayName = String.format("%s.%s", parent.getQualifiedName(), indexName);
		direction = getOperation().getString("direction");
		keysExamined = ((Number)DocumentValues.get(getOperation(), List.of("keysExamined"), Number.class, -1L)).longValue();

		// Example: index size 4096, count 100 and 50 keys examined give 50 × (4096 / 100) = 50 ×
		// 40 = 2000, using integer division.
		cost = estimateIndexCost(parent.getDatabaseName(), parent.getCollectionName(), indexName, keysExamined);
	}



	public boolean isForward()
	{
		// A null direction counts as forward; any other value than "forward" gives false.
		return direction == null || direction.equals("forward");
	}

	public String getDisplayName()
	{
		return displayName;
	}

	@Override
	public long getKeysExamined()
	{
		return keysExamined;
	}

	public long getEstimatedKeysCost()
	{
		return cost;
	}



	@Override
	protected List<ChildStage> createStages()
	{
		return Lists.newArrayList(
			new IndexStatsNode(this)
		);
	}
}
