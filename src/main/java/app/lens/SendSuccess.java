package app.lens;

/**
 * The task server created the task; its id, or "" when the answer named none.
 */
public record SendSuccess(String taskId) implements SendResult
{
}
