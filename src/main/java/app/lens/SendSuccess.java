package app.lens;

/**
 * 3T Lens created the task; its id, or "" when the answer named none.
 */
public record SendSuccess(String taskId) implements SendResult
{
}
