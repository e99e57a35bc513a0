/*
 * Abstract stage for stages that read documents or keys themselves, with one counter that takes
 * whichever of the two the plan reports.
 */
package t3.utils.plan;

import org.bson.Document;

/**
 * A stage that reads documents or keys itself (a count, a fetch, a shard's scan): its counters are the
 * ones a reader compares.
 */
public abstract class ScanStage extends Stage
{
	public ScanStage(ParentStage parent, Document operation)
	{
		super(parent, operation);
	}

	/**
	 * Documents or keys this stage read, whichever the plan reports (-1 when neither).
	 */
	public long getExamined()
	{
		long docs = getDocsExamined();
		// Docs -1 and keys 40 give 40; docs 0 gives 0, because zero counts as reported.
		return docs >= 0 ? docs : getKeysExamined();
	}
}
