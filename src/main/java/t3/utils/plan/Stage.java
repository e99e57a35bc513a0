/*
 * Abstract plan stage built from its operation document under a parent. Stats and namespace
 * lookups go up through ParentStage. The counters read executionStats entries and return -1 when
 * they are absent. Subclasses list the nodes that draw them through getStages.
 */
package t3.utils.plan;

import java.util.List;

import org.bson.Document;

/**
 * One stage of an explain plan, built from its operation document (the "stage" entry of the explain
 * output) under the stage or plan that contains it; it lists the nodes that draw it.
 */
public abstract class Stage extends ParentStage
{
	private final Document operation;

	public Stage(ParentStage parent, Document operation)
	{
		super(parent);

		// A null operation becomes an empty document, so the getters here return -1 instead of
		// throwing.
		this.operation = operation != null ? operation : new Document();
	}

	public Document getOperation()
	{
		return operation;
	}

	/**
	 * The stage or plan this stage was built under; collection stats are read through it.
	 */
	public ParentStage getInputStage()
	{
		// The same object as getParent.
		return getParent();
	}

	/**
	 * Documents this stage examined (executionStats), -1 when the plan does not say.
	 */
	public long getDocsExamined()
	{
		Object value = operation.get("docsExamined");
		// Any Number type is accepted, so an Integer 12 gives 12; a missing or non-numeric entry
		// gives -1.
		return value instanceof Number ? ((Number)value).longValue() : -1;
	}

	/**
	 * Index keys this stage examined (executionStats), -1 when the plan does not say.
	 */
	public long getKeysExamined()
	{
		Object value = operation.get("keysExamined");
		return value instanceof Number ? ((Number)value).longValue() : -1;
	}

	/**
	 * The nodes that show this stage, in display order.
	 */
	public abstract List getStages();
}
