/*
 * Holds the configuration of one comparison pair. The two records and the three field lists are
 * fixed references. The matching rule, field mode, batch size and number, float and null rules can
 * be replaced together through setOptions, while the field lists are edited in place through their
 * getters. The short constructor delegates to the full one with batch size 0, every flag false and
 * a NaN tolerance.
 */
package app.evnorio;

import t3.compare.model.FieldMode;

/**
 * One source/target collection pair of a data comparison with its options: how documents are matched, which
 * fields are compared, batch size and the number/float/null rules.
 */
public class DiffRowBase
{
	/**
	 * Both records are final, so a pair always compares the same two sides; a different pair needs
	 * a new object.
	 */
	private final DiffRecord sourceRecord;
	private final DiffRecord targetRecord;
	private boolean matchAllFields;
	/**
	 * These references are final and setOptions does not replace them. Edits to matching or to
	 * ignored and specific fields must therefore go through the returned FieldFilters objects.
	 */
	private final FieldFilters matchFields;
	private FieldMode mode;
	private final FieldFilters ignoredFields;
	private final FieldFilters specificFields;
	private int batchSize;
	private boolean treatNumbersEqually;
	private boolean compareFloatsWithTolerance;
	private double floatTolerance;
	private boolean treatNullAsMissing;

	/**
	 * A pair with the default comparison rules: server batch size, strict number types, exact floats, null kept
	 * distinct from a missing field.
	 */
	public DiffRowBase(DiffRecord sourceRecord, DiffRecord targetRecord, boolean matchAllFields, FieldFilters matchFields,
		FieldMode mode, FieldFilters ignoredFields, FieldFilters specificFields)
	{
		// Batch size 0 leaves fetching to the server, and NaN marks the float tolerance as unset;
		// every numeric comparison with NaN is false.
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

	/**
	 * Changes how documents are matched and compared (the pair's configure dialog); the field lists are changed in
	 * place through their getters.
	 */
	public void setOptions(boolean matchAllFields, FieldMode mode, int batchSize, boolean treatNumbersEqually,
		boolean compareFloatsWithTolerance, double floatTolerance, boolean treatNullAsMissing)
	{
		// Only the scalar options are replaced here; the records and the field lists are kept.
		this.matchAllFields = matchAllFields;
		this.mode = mode;
		this.batchSize = batchSize;
		this.treatNumbersEqually = treatNumbersEqually;
		this.compareFloatsWithTolerance = compareFloatsWithTolerance;
		this.floatTolerance = floatTolerance;
		this.treatNullAsMissing = treatNullAsMissing;
	}

	/**
	 * True when the pair is tied to the tree items of both collections (rows of a compare tab); a plain pair is not.
	 */
	public boolean hasBothItems()
	{
		// Always false for this class, whatever records the pair holds.
		return false;
	}

	public DiffRecord getSourceRecord()
	{
		return sourceRecord;
	}

	/** The side the pair reads from: its source record. */
	public DiffRecord getRecord()
	{
		// Returns the same object as getSourceRecord.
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
