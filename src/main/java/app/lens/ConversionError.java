package app.lens;

/**
 * A query or projection that can't be converted for 3T Lens; the message tells the user why.
 */
record ConversionError(String message) implements LensSaveOutcome
{
    String getMessage()
    {
        return message;
    }
}
