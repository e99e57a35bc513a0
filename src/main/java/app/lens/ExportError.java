package app.lens;

/**
 * A plan that failed: the user-facing reason the work can't be sent to 3T Lens.
 */
public record ExportError(String message) implements ExportPlanResult
{
    public String getMessage()
    {
        return message;
    }
}
