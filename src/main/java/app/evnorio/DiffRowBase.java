package app.evnorio;

import t3.compare.model.FieldMode;

/**
 * One source/target collection pair of a data comparison with its options: how documents are matched, which
 * fields are compared, batch size and the number/float/null rules.
 */
public class DiffRowBase
{
	private final DiffRecord sourceRecord;
	private final DiffRecord targetRecord;
	private final boolean matchAllFields;
	private final FieldFilters matchFields;
	private final FieldMode mode;
	private final FieldFilters ignoredFields;
	private final FieldFilters specificFields;
	private final int batchSize;
	private final boolean treatNumbersEqually;
	private final boolean compareFloatsWithTolerance;
	private final double floatTolerance;
	private final boolean treatNullAsMissing;

	/**
	 * A pair with the default comparison rules: server batch size, strict number types, exact floats, null kept
	 * distinct from a missing field.
	 */
	public DiffRowBase(DiffRecord sourceRecord, DiffRecord targetRecord, boolean matchAllFields, FieldFilters matchFields,
		FieldMode mode, FieldFilters ignoredFields, FieldFilters specificFields)
	{
		this(sourceRecord, targetRecord, matchAllFields, matchFields, mode, ignoredFields, specificFields, 0, false, false,
			Double.NaN, false);
	}

	public DiffRowBase(DiffRecord sourceRecord, DiffRecord targetRecord, boolean matchAllFields, FieldFilters matchFields,
		FieldMode mode, FieldFilters ignoredFields, FieldFilters specificFields, int batchSize, boolean treatNumbersEqually,
		boolean compareFloatsWithTolerance, double floatTolerance, boolean treatNullAsMissing)
	{
		this.sourceRecord = sourceRecord;
		this.targetRecord = targetRecord;
		this.matchAllFields = matchAllFields;
		this.matchFields = matchFields;
		this.mode = mode;
		this.ignoredFields = ignoredFields;
		this.specificFields = specificFields;
		this.batchSize = batchSize;
		this.treatNumbersEqually = treatNumbersEqually;
		this.compareFloatsWithTolerance = compareFloatsWithTolerance;
		this.floatTolerance = floatTolerance;
		this.treatNullAsMissing = treatNullAsMissing;
	}

	public DiffRecord getSourceRecord()
	{
		return sourceRecord;
	}

	public DiffRecord getTargetRecord()
	{
		return targetRecord;
	}

	/**
	 * True when documents are matched on all their fields rather than on matchFields.
	 */
	public boolean matchAllFields()
	{
		return matchAllFields;
	}

	public FieldFilters matchFields()
	{
		return matchFields;
	}

	/**
	 * Which fields are compared: all, all but ignoredFields, or only specificFields.
	 */
	public FieldMode mode()
	{
		return mode;
	}

	public FieldFilters ignoredFields()
	{
		return ignoredFields;
	}

	public FieldFilters specificFields()
	{
		return specificFields;
	}

	/**
	 * Documents fetched per round trip; 0 or less leaves it to the server.
	 */
	public int batchSize()
	{
		return batchSize;
	}

	/**
	 * True when 1, 1L and 1.0 compare equal whatever their BSON number type.
	 */
	public boolean treatNumbersEqually()
	{
		return treatNumbersEqually;
	}

	public boolean compareFloatsWithTolerance()
	{
		return compareFloatsWithTolerance;
	}

	/**
	 * The largest difference at which two floats still count as equal; NaN when not set.
	 */
	public double floatTolerance()
	{
		return floatTolerance;
	}

	public boolean treatNullAsMissing()
	{
		return treatNullAsMissing;
	}
}
