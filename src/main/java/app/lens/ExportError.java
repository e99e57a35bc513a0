/*
 * Failure result of export planning; getMessage returns the stored text unchanged.
 */
package app.lens;

/**
 * A plan that failed: the user-facing reason the work can't be sent to the task server.
 */
public record ExportError(String message) implements ExportPlanResult
{
    public String getMessage()
    {
        return message;
    }
}
