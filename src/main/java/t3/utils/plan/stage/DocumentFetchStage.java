/*
 * Models a document fetch. It reads docsExamined and, once at construction, estimates the cost as
 * examined documents times the collection's average object size via IndexStatsProvider. Its nodes
 * are a DocumentFetchNode, led by a FilterNode if the operation has a filter.
 */
package t3.utils.plan.stage;

import com.google.common.collect.Lists;

import java.util.List;

import org.bson.Document;

import app.utils.DocumentValues;
import t3.utils.plan.ChildStage;
import t3.utils.plan.ParentStage;
import t3.utils.plan.stage.node.DocumentFetchNode;

public class DocumentFetchStage extends FilteredStage implements IndexStatsProvider
{
	private final String displayName;
	private final long docsExamined;
	private final long cost;

	public DocumentFetchStage(ParentStage parent, Document operation)
	{
		super(parent, operation);

		this.displayName = parent.getQualifiedName();
		// A missing count becomes -1, and any count of zero or below makes the estimated cost -1.
		this.docsExamined = ((Number) DocumentValues.get(getOperation(), List.of("docsExamined"), Number.class, -1)).longValue();

		cost = estimateCollectionCost(parent.getDatabaseName(), parent.getCollectionName(), docsExamined);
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
	protected List<ChildStage> createStages()
	{
		// Kept mutable so that FilteredStage.getStages can add the filter node in front.
		return Lists.newArrayList(
			new DocumentFetchNode(this)
		);
	}
}
