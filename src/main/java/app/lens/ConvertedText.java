/*
 * Success outcome of a conversion; getText returns the converted JSON unchanged.
 */
package app.lens;

/**
 * A query or projection converted to the JSON the task server reads.
 */
record ConvertedText(String text) implements LensSaveOutcome
{
    String getText()
    {
        return text;
    }
}
