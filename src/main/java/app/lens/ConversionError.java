/*
 * Failure outcome of a conversion; getMessage returns the stored text unchanged.
 */
package app.lens;

/**
 * A query or projection that can't be converted for the task server; the message tells the user why.
 */
record ConversionError(String message) implements LensSaveOutcome
{
    String getMessage()
    {
        return message;
    }
}
