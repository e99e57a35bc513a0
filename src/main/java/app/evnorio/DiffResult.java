/*
 * Collects the outcome of comparing one collection pair. Callers record each document key through
 * the add methods, then set the counts, the ambiguity numbers and the completion time. Views read
 * the result back in three ways: as DiffRow lists per SyncState, as a summary of the pair's
 * current options, and as a statistics line. The start time is taken at construction, so the
 * duration shown spans from creating the result to setCompletedAt. Completion, cancellation and
 * error are volatile so another thread sees them once written; the key lists and counts are plain
 * fields.
 */
package app.evnorio;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import app.diff.row.DiffRow;
import app.utils.document.SyncState;

/**
 * The outcome of comparing one collection pair: the keys (_id values) of the documents that are identical, differ,
 * or exist on one side only, the document counts read, and when the run ended.
 */
public class DiffResult
{
	/**
	 * The pair's options are read again on every getSummary call, so options changed later through
	 * setOptions show up in the summary.
	 */
	private final DiffRowBase diffRow;
	/**
	 * The lists are raw and hold Pair objects of (source id, target id). The getters hand out
	 * these live lists rather than copies, so changes made through them also reach getRows and
	 * getStatistics.
	 */
	private final List differingPairs = new ArrayList<>();
	private final List identicalPairs = new ArrayList<>();
	private final List sourceOnlyValues = new ArrayList<>();
	private final List targetOnlyValues = new ArrayList<>();
	private long sourceCount;
	private long targetCount;
	/**
	 * These counts only feed the note in getStatistics; when both are zero the note is left out.
	 */
	private int ambiguousSource;
	private int ambiguousTarget;
	private final Instant startedAt;
	/**
	 * Null until setCompletedAt is called, and getStatistics shows no duration while it is null.
	 */
	private volatile Instant completedAt;
	private volatile boolean cancelled;
	private volatile String error;

	public DiffResult(DiffRowBase diffRow)
	{
		this.diffRow = diffRow;
		// The clock starts here rather than when the comparison runs, so any delay before the
		// first add counts toward the reported duration.
		this.startedAt = Instant.now();
	}

	/** The compared pair with its options. */
	public DiffRowBase getDiffRow()
	{
		return diffRow;
	}

	public DiffRecord getSource()
	{
		return diffRow.getSourceRecord();
	}

	public DiffRecord getTarget()
	{
		return diffRow.getTargetRecord();
	}

	/** Pairs of (source _id, target _id) whose documents differ. */
	public List getDifferingPairs()
	{
		return differingPairs;
	}

	/** Pairs of (source _id, target _id) whose documents are equal. */
	public List getIdenticalPairs()
	{
		return identicalPairs;
	}

	/** The _id values of source documents without a target match. */
	public List getSourceOnlyValues()
	{
		return sourceOnlyValues;
	}

	public List getTargetOnlyValues()
	{
		return targetOnlyValues;
	}

	public void addDiffering(Object sourceId, Object targetId)
	{
		differingPairs.add(new Pair(sourceId, targetId));
	}

	public void addIdentical(Object sourceId, Object targetId)
	{
		identicalPairs.add(new Pair(sourceId, targetId));
	}

	public void addSourceOnly(Object sourceId)
	{
		sourceOnlyValues.add(sourceId);
	}

	public void addTargetOnly(Object targetId)
	{
		targetOnlyValues.add(targetId);
	}

	/** The key rows of one state (IDENTICAL, DIFFERING, SOURCE_ONLY or TARGET_ONLY), for loading document pairs. */
	public List getRows(SyncState state)
	{
		// A new list of new DiffRow objects is built on each call. One-sided states pass null for
		// the missing side; for example SOURCE_ONLY id 7 becomes DiffRow(SOURCE_ONLY, source,
		// target, 7, null).
		List rows = new ArrayList<>();
		DiffRecord source = getSource();
		DiffRecord target = getTarget();
		switch (state)
		{
			// The casts to Pair are needed because the lists are raw.
			case IDENTICAL -> identicalPairs.forEach(p -> rows.add(new DiffRow(state, source, target, ((Pair) p).getFirst(), ((Pair) p).getSecond())));
			case DIFFERING -> differingPairs.forEach(p -> rows.add(new DiffRow(state, source, target, ((Pair) p).getFirst(), ((Pair) p).getSecond())));
			case SOURCE_ONLY -> sourceOnlyValues.forEach(v -> rows.add(new DiffRow(state, source, target, v, null)));
			case TARGET_ONLY -> targetOnlyValues.forEach(v -> rows.add(new DiffRow(state, source, target, null, v)));
			// Any other state yields an empty list rather than an error.
			default -> {
			}
		}
		return rows;
	}

	public void setDocumentCounts(long sourceCount, long targetCount)
	{
		this.sourceCount = sourceCount;
		this.targetCount = targetCount;
	}

	public long getSourceCount()
	{
		return sourceCount;
	}

	public long getTargetCount()
	{
		return targetCount;
	}

	public void setAmbiguous(int source, int target)
	{
		this.ambiguousSource = source;
		this.ambiguousTarget = target;
	}

	public Instant getStartedAt()
	{
		return startedAt;
	}

	public Instant getCompletedAt()
	{
		return completedAt;
	}

	public void setCompletedAt(Instant completedAt)
	{
		this.completedAt = completedAt;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	/** How documents are matched and which fields are compared. */
	public String getSummary()
	{
		// Matching falls back to _id when matchAllFields is set or no match fields are given; with
		// fields a and b and matchAllFields false the text is "Documents matched on a, b".
		String match = diffRow.matchAllFields() || diffRow.matchFields() == null || diffRow.matchFields().isEmpty()
			? "Documents matched on _id"
			: "Documents matched on " + String.join(", ", names(diffRow.matchFields()));
		// A null mode reads as ALL_FIELDS. The switch expression has no default, so any new
		// FieldMode constant needs its own case here.
		String fields = switch (diffRow.mode() == null ? t3.compare.model.FieldMode.ALL_FIELDS : diffRow.mode())
		{
			case ALL_FIELDS -> "all fields compared";
			// An empty ignore list still yields "all fields compared except " with nothing after
			// it.
			case IGNORE_FIELDS -> "all fields compared except " + String.join(", ", names(diffRow.ignoredFields()));
			case SPECIFIC_FIELDS -> "only " + String.join(", ", names(diffRow.specificFields())) + " compared";
		};
		return match + ", " + fields;
	}

	/** The counts of each outcome, for the results header. */
	public String getStatistics()
	{
		StringBuilder text = new StringBuilder();
		// With 3, 1, 0 and 2 entries, 1 ambiguous source, completion after 120 ms and
		// cancellation, this builds "3 identical, 1 different, 0 only in source, 2 only in target
		// (1 source and 0 target documents matched ambiguously) in 120 ms - cancelled".
		text.append(identicalPairs.size()).append(" identical, ")
			.append(differingPairs.size()).append(" different, ")
			.append(sourceOnlyValues.size()).append(" only in source, ")
			.append(targetOnlyValues.size()).append(" only in target");
		if (ambiguousSource > 0 || ambiguousTarget > 0)
			text.append(" (").append(ambiguousSource).append(" source and ").append(ambiguousTarget)
				.append(" target documents matched ambiguously)");
		if (completedAt != null)
			text.append(" in ").append(Duration.between(startedAt, completedAt).toMillis()).append(" ms");
		if (cancelled)
			text.append(" - cancelled");
		return text.toString();
	}

	/**
	 * A null filter list gives an empty name list. Each element is cast to FieldFilter and only
	 * its fieldName is taken, so match types do not appear in the summary.
	 */
	private static List<String> names(FieldFilters filters)
	{
		List<String> names = new ArrayList<>();
		if (filters != null)
			for (Object filter : filters)
				names.add(((FieldFilter) filter).fieldName);
		return names;
	}
}
