/*
 * Models a lookup by _id. Once at construction, it reads docsExamined and estimates the cost
 * against the collection's "_id_" index through IndexStatsProvider. It has no filter handling and
 * lists only an IdLookupNode.
 */
package t3.utils.plan.stage;

import java.util.List;

import org.bson.Document;

import app.utils.DocumentValues;
import t3.utils.plan.ParentStage;
import t3.utils.plan.Stage;
import t3.utils.plan.stage.node.IdLookupNode;

public class IdLookupStage extends Stage implements IndexStatsProvider
{
	private final String displayName;

	private final long docsExamined;
	private final long cost;

	public IdLookupStage(ParentStage parent, Document operation)
	{
		super(parent, operation);

		displayName = parent.getQualifiedName();
		// Without docsExamined the count is -1, and estimateIndexCost passes any count of zero or
		// below straight through as the cost.
		docsExamined = ((Number)DocumentValues.get(getOperation(), List.of("docsExamined"), Number.class, -1)).longValue();

		cost = estimateIndexCost(parent.getDatabaseName(), parent.getCollectionName(), "_id_", docsExamined);
	}



	public String getDisplayName()
	{
		return displayName;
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
	public List getStages()
	{
		return List.of(new IdLookupNode(this));
	}
}
