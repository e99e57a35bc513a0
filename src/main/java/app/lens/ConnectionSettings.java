package app.lens;

/**
 * A connection managed by Access Manager, as 3T Lens refers to it: its id and name.
 */
public record ConnectionSettings(String connectionId, String name)
{
}
