package app.lens;

/**
 * A query or projection converted to the JSON 3T Lens reads.
 */
record ConvertedText(String text) implements LensSaveOutcome
{
    String getText()
    {
        return text;
    }
}
