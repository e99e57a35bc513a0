/*
 * Turns a diff row's compare settings into a ContextItem. A null mode falls back to all fields,
 * and each field list is filled only for the mode that uses it. A batch size of zero or less, or a
 * tolerance that is not finite, becomes null, so the JSON writer can leave it out.
 */
package app.lens;

import java.util.List;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

import app.evnorio.DiffRowBase;
import app.evnorio.FieldFilters;
import t3.compare.model.FieldMode;

final class CompareOptionsMapper
{
    private static final String ID_FIELD_NAME = "_id";

    private CompareOptionsMapper()
    {
    }

    static ContextItem toLensOptions(DiffRowBase row)
    {
        FieldMode mode = row.mode() == null ? FieldMode.ALL_FIELDS : row.mode();
        return new ContextItem(
            matchFieldNames(row),
            mode.name(),
            mode == FieldMode.SPECIFIC_FIELDS ? fieldNames(row.specificFields()) : null,
            mode == FieldMode.IGNORE_FIELDS ? fieldNames(row.ignoredFields()) : null,
            row.batchSize() > 0 ? row.batchSize() : null,
            row.treatNumbersEqually(),
            row.compareFloatsWithTolerance(),
            Double.isFinite(row.floatTolerance()) ? row.floatTolerance() : null,
            row.treatNullAsMissing());
    }

    private static List<String> matchFieldNames(DiffRowBase row)
    {
        // matchAllFields overrides any listed match fields, so that case always ends in the _id
        // fallback below.
        List<String> names = row.matchAllFields() ? List.of() : fieldNames(row.matchFields());
        // Without match fields, documents are matched on _id.
        return names.isEmpty() ? List.of(ID_FIELD_NAME) : names;
    }

    /**
     * Returns an empty list for null filters. Otherwise it keeps non-blank names in first-seen
     * order and drops repeats, so names a, blank, a, b give [a, b].
     */
    private static List<String> fieldNames(FieldFilters filters)
    {
        if (filters == null)
        {
            return List.of();
        }

        return StreamSupport.stream(filters.spliterator(), false)
            .map(field -> field.fieldName)
            .filter(StringUtils::isNotBlank)
            .distinct()
            .toList();
    }
}
