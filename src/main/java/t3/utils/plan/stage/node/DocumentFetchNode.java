/*
 * Node for a DocumentFetchStage that shows its examined documents with its display name, and
 * passes the stage's cost through.
 */
package t3.utils.plan.stage.node;

import t3.utils.plan.ChildStage;
import t3.utils.plan.stage.DocumentFetchStage;

/**
 * The plan node of a fetch: whole documents read for the index keys found below it.
 */
public class DocumentFetchNode extends ChildStage
{
	private final DocumentFetchStage stage;

	public DocumentFetchNode(DocumentFetchStage stage)
	{
		super(stage, "Fetch");
		this.stage = stage;
	}

	@Override
	public String getDetails()
	{
		// 50 examined gives "50 docs examined in <display name>"; -1 gives the display name alone.
		return stage.getDocsExamined() >= 0 ? stage.getDocsExamined() + " docs examined in " + stage.getDisplayName() : stage.getDisplayName();
	}

	@Override
	public long getEstimatedCost()
	{
		return stage.getEstimatedCost();
	}
}
