/*
 * Maps one query or projection entry to a rejection message when its key is an operator the copy
 * service can't run. Callers pass one Map.Entry at a time and say whether it came from a query or
 * a projection. Queries reject only $expr, $geometry and $jsonSchema, matched by exact key.
 * Projections reject every key that starts with $ except $slice, $elemMatch and $meta.
 */
package app.lens;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/// Decides which MongoDB operators in a query or a projection keep a copy from being saved on Syncdeck.
final class OperatorChecks {

    static final String exprUnsupportedMessage =
            "Syncdeck can't run $expr in a query yet, because it reads every number as a floating-point number. "
                    + "Remove $expr to save the copy on Syncdeck.";

    static final String formatUnsupportedMessage =
            "Syncdeck can't run %s in a query yet. Remove it to save the copy on Syncdeck.";

    static final String projectionOperatorMessage =
            "Syncdeck can't compute fields in a projection yet, because it reads every number as a "
                    + "floating-point number. Use only 1 or 0, $slice, $elemMatch or $meta in the projection "
                    + "to save the copy on Syncdeck.";

    private static final String exprOperator = "$expr";
    private static final String elemMatchOperator = "$elemMatch";

    /**
     * For these keys the format text is filled with the key, for example "Syncdeck can't run
     * $jsonSchema in a query yet. ...".
     */
    private static final Set<String> unsupportedQueryOperators = Set.of("$geometry", "$jsonSchema");

    private static final Set<String> projectionOperators = Set.of("$slice", "$elemMatch", "$meta");

    private OperatorChecks() {
    }

    static Optional<String> unsupportedReason(SelectionKind kind, Map.Entry<String, Object> entry) {
        // Any kind other than QUERY follows the projection rules.
        return kind == SelectionKind.QUERY ? queryReason(entry) : projectionReason(entry);
    }

    static boolean isElemMatchProjection(SelectionKind kind, Map.Entry<String, Object> entry) {
        // True only for a projection entry whose key is exactly $elemMatch; the same key in a
        // query gives false.
        return kind == SelectionKind.PROJECTION && elemMatchOperator.equals(entry.getKey());
    }

    private static Optional<String> queryReason(Map.Entry<String, Object> entry) {
        if (exprOperator.equals(entry.getKey())) {
            return Optional.of(exprUnsupportedMessage);
        }

        return unsupportedQueryOperators.contains(entry.getKey())
                ? Optional.of(formatUnsupportedMessage.formatted(entry.getKey()))
                : Optional.empty();
    }

    private static Optional<String> projectionReason(Map.Entry<String, Object> entry) {
        // Any `$`-operator other than `$slice`, `$elemMatch` and `$meta` is rejected.
        boolean unsupported = String.valueOf(entry.getKey()).startsWith("$")
                && !projectionOperators.contains(entry.getKey());

        return unsupported ? Optional.of(projectionOperatorMessage) : Optional.empty();
    }
}
