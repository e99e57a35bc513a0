/*
 * Record of one collection pair's compare options. Its two list accessor methods treat an absent
 * list differently.
 */
package app.lens;

import java.util.List;

/**
 * The comparison options of one collection pair as the task server reads them: which fields match
 * documents, the compare mode with its chosen or ignored fields, the batch size and the value
 * comparison switches. Absent optional values are null.
 */
record ContextItem(
    List<String> matchFields,
    String compareMode,
    List<String> comparisonFields,
    List<String> ignoredFields,
    Integer batchSize,
    boolean treatNumbersEqually,
    boolean compareFloatsWithTolerance,
    Double floatComparisonTolerance,
    boolean treatNullAsMissing)
{
  /** The fields chosen for comparison; empty unless only specific fields are compared. */
  List<String> getFields()
  {
    // A null list comes back as an immutable empty list, so callers can iterate it without a null
    // check.
    return comparisonFields == null ? List.of() : comparisonFields;
  }

  /** The fields left out of the comparison; null unless fields are ignored. */
  List<String> getIgnoredFields()
  {
    // Unlike getFields, this passes null through, so callers must check for null before iterating.
    return ignoredFields;
  }
}
