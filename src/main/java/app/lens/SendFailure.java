package app.lens;

/**
 * The task was not (or perhaps not) created; the reason is a complete user-facing text.
 */
public record SendFailure(String reason) implements SendResult
{
}
