/*
 * Collects user-facing warnings for compare settings that a canvas holds but the sent task doesn't
 * apply. These are queries or projections on either side, any-occurrence match types, and dotted
 * ignored-field names. warningsFor runs its checks in a fixed order and each check adds at most
 * one message, so the list order is stable for the same input.
 */
package app.lens;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;

import app.evnorio.DiffRowBase;
import app.evnorio.FieldFilters;
import t3.compare.model.FieldMode;
import t3.compare.model.MatchType;

/**
 * Lists the compare settings that 3T Lens doesn't apply.
 */
final class CompareWarnings
{
    static final String QUERY_IGNORED_MESSAGE =
        "Query filters and projections aren't applied; 3T Lens compares the whole collections.";

    static final String MATCH_ANY_OCCURRENCE_MESSAGE =
        "'Any Occurrence' isn't applied to match fields; 3T Lens uses each field name as given.";

    static final String COMPARED_ANY_OCCURRENCE_MESSAGE =
        "'Any Occurrence' isn't applied to compared or ignored fields; 3T Lens uses each field name as given.";

    private static final String NESTED_IGNORED_MESSAGE =
        "Nested ignored fields such as '%s' aren't ignored by 3T Lens; their differences will be reported.";

    private static final String EMPTY_JSON_OBJECT = "{}";

    private CompareWarnings()
    {
    }

    static List<String> warningsFor(HoverCanvas canvas)
    {
        var warnings = new ArrayList<String>();
        if (hasQueryOrProjection(canvas.leftQuery()) || hasQueryOrProjection(canvas.rightQuery()))
        {
            warnings.add(QUERY_IGNORED_MESSAGE);
        }

        DiffRowBase row = canvas.diffRow();
        // Match-field match types are checked only when specific match fields are used, the same
        // case in which CompareOptionsMapper reads matchFields.
        if (!row.matchAllFields() && hasAnyOccurrence(row.matchFields()))
        {
            warnings.add(MATCH_ANY_OCCURRENCE_MESSAGE);
        }

        // selectedFields yields null outside the specific and ignore modes, and hasAnyOccurrence
        // treats null as false, so all-fields mode never warns here.
        if (hasAnyOccurrence(selectedFields(row)))
        {
            warnings.add(COMPARED_ANY_OCCURRENCE_MESSAGE);
        }

        findNestedIgnoredField(row).ifPresent(fieldName ->
            warnings.add(NESTED_IGNORED_MESSAGE.formatted(fieldName)));
        return warnings;
    }

    /**
     * Only ignore mode is examined, and only the first dotted name is reported: ignored names a,
     * b.c, d.e yield b.c. Null names are skipped.
     */
    private static Optional<String> findNestedIgnoredField(DiffRowBase row)
    {
        if (row.mode() != FieldMode.IGNORE_FIELDS)
        {
            return Optional.empty();
        }

        return StreamSupport.stream(row.ignoredFields().spliterator(), false)
            .map(field -> field.fieldName)
            .filter(fieldName -> fieldName != null && fieldName.contains("."))
            .findFirst();
    }

    private static boolean hasQueryOrProjection(QueryOptions options)
    {
        return isNonEmptyFilter(options.filter()) || isNonEmptyFilter(options.projection());
    }

    /**
     * Null becomes empty and all whitespace is removed. So null, an empty string and " { } " count
     * as no filter, while "{a: 1}" counts.
     */
    private static boolean isNonEmptyFilter(String filter)
    {
        String normalized = StringUtils.deleteWhitespace(StringUtils.defaultString(filter));
        return !normalized.isEmpty() && !EMPTY_JSON_OBJECT.equals(normalized);
    }

    private static FieldFilters selectedFields(DiffRowBase row)
    {
        if (row.mode() == FieldMode.SPECIFIC_FIELDS)
        {
            return row.specificFields();
        }

        return row.mode() == FieldMode.IGNORE_FIELDS ? row.ignoredFields() : null;
    }

    private static boolean hasAnyOccurrence(FieldFilters fields)
    {
        return fields != null && StreamSupport.stream(fields.spliterator(), false)
            .anyMatch(field -> field.matchType == MatchType.ANY_OCCURRENCE);
    }
}
