/*
 * A conversion outcome with no text, which the copy planner turns into a null query.
 */
package app.lens;

public record NullConvertedQuery() implements LensSaveOutcome {
}
