package app.lens;

/**
 * An export setting 3T Lens can't apply; the message explains it.
 */
final class ExportValidationException extends Exception
{
    ExportValidationException(String message)
    {
        // No cause, suppression or stack trace is recorded; only the message is kept.
        super(message, null, false, false);
    }
}
