/*
 * Receives the case-adjusted query and a field's extracted text from applyToText.
 */
package app.utils.document;

@FunctionalInterface
interface TextFunction {
    public Object apply(String query, String subject);
}
