package app.lens;

/**
 * A connection managed by Access Manager, as the task server refers to it: its id and name.
 */
public record ConnectionSettings(String connectionId, String name)
{
}
