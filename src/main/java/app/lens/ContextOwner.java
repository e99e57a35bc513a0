/*
 * Immutable holder that keeps the source, the target and the options together after the checks.
 * The constructor stores them as given and runs no checks of its own.
 */
package app.lens;

/**
 * A comparison that passed the checks: both collections and the options the task server compares with.
 */
final class ContextOwner
{
    private final CollectionTarget source;
    private final CollectionTarget target;
    private final ContextItem options;

    ContextOwner(CollectionTarget source, CollectionTarget target, ContextItem options)
    {
        this.source = source;
        this.target = target;
        this.options = options;
    }

    CollectionTarget getSource()
    {
        return source;
    }

    CollectionTarget getTarget()
    {
        return target;
    }

    ContextItem getOptions()
    {
        return options;
    }
}
